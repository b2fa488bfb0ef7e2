/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry reachable here serves.
 * It holds only the two callback interfaces that DrawWatchFace implements.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Unlike the real client, this has no connect, disconnect or Builder.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}

/*
 * Stand-in for Google Play services' ConnectionResult, which no registry reachable here serves.
 * DrawWatchFace only receives it in onConnectionFailed, so it has no members.
 */
package com.google.android.gms.common;

/**
 * Unlike Play services' ConnectionResult, this has no error code or resolution.
 */
public class ConnectionResult {
}

/*
 * Stand-in for Google Play services' PutDataRequest, which no registry reachable here serves.
 * DrawWatchFace only declares a field of this type, so it has no members.
 */
package com.google.android.gms.wearable;

/**
 * Unlike Play services' PutDataRequest, this has no create or setData.
 */
public class PutDataRequest {
}

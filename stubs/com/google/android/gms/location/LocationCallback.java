package com.google.android.gms.location;

/**
 * Stand-in for Play services' location callback: receives the fixes of a
 * FusedLocationProviderClient request.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

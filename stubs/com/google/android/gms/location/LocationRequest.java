package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request: the update interval that
 * FusedLocationProviderClient hands on to LocationManager.
 */
public final class LocationRequest {
    private long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}

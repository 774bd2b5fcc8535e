/*
 * A fused-location callback bound to one FusedLocationProvider. For each delivery it forwards only
 * the last location to the provider's onLocation, which stores it, saves it and passes it to the
 * listeners.
 */
package app.device.sensor.state;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Hands the newest fix of each fused location delivery to its provider.
 */
public class LocationUpdateListener extends LocationCallback {
    public final FusedLocationProvider provider;

    public LocationUpdateListener(FusedLocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        // A delivery without a location leaves the provider's current fix unchanged.
        if (location != null) {
            provider.onLocation(location);
        }
    }
}

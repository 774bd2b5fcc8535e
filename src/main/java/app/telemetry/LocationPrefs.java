/*
 * Persists a single last-known location in the "oscontribution" shared preferences and reads it
 * back through one singleton. SharedPreferences has no double type, so doubles are stored as their
 * raw long bits, and saveLocation and loadSavedLocation must agree key by key. readDouble converts
 * values stored as floats to that long-bit form. SdkHelpers.appContext must be set before any
 * call, since every access goes through it.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.sensor.state.TimeFixedLocation;
import app.helpers.SdkHelpers;

public class LocationPrefs {

    public static final class Holder {
        /**
         * The instance is created when Holder is first accessed, and class initialisation
         * guarantees that happens once.
         */
        public static final LocationPrefs INSTANCE = new LocationPrefs();
    }

    public void saveLocation(TimeFixedLocation location) {
        // A null location leaves the stored one untouched.
        if (location != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putFloat("location_accuracy", location.accuracy);
            // Long bits keep the double exact, whereas a float would round coordinates.
            editor.putLong("location_altitude", Double.doubleToLongBits(location.altitude));
            editor.putFloat("location_speed", location.speed);
            editor.putFloat("location_bearing", location.bearing);
            editor.putLong("location_longitude", Double.doubleToLongBits(location.longitude));
            editor.putLong("location_latitude", Double.doubleToLongBits(location.latitude));
            editor.putString("location_provider", location.provider);
            editor.putLong("location_time", location.elapsedRealtimeMillis);
            editor.putLong("location_utc_time", location.timeMillis);
            editor.putInt("location_sat", location.satelliteCount);
            editor.putBoolean("location_mocking_enabled", location.fromMockProvider);
            editor.apply();
        }
    }

    public TimeFixedLocation loadSavedLocation() {
        // With nothing saved, every field reads as zero or false except the satellite count, which
        // is -1; long bits of 0 decode to 0.0.
        TimeFixedLocation location = new TimeFixedLocation("saved");
        SharedPreferences preferences = getPreferences();
        location.accuracy = preferences.getFloat("location_accuracy", 0);
        location.altitude = Double.longBitsToDouble(preferences.getLong("location_altitude", 0));
        location.speed = preferences.getFloat("location_speed", 0);
        location.bearing = preferences.getFloat("location_bearing", 0);
        location.longitude = Double.longBitsToDouble(preferences.getLong("location_longitude", 0));
        location.latitude = Double.longBitsToDouble(preferences.getLong("location_latitude", 0));
        location.elapsedRealtimeMillis = preferences.getLong("location_time", 0);
        location.timeMillis = preferences.getLong("location_utc_time", 0);
        location.satelliteCount = preferences.getInt("location_sat", -1);
        location.fromMockProvider = preferences.getBoolean("location_mocking_enabled", false);
        return location;
    }

    public final double readDouble(String key) {
        double result;
        try {
            result = Double.longBitsToDouble(getPreferences().getLong(key, 0));
        } catch (ClassCastException e1) {
            try {
                result = getPreferences().getFloat(key, 0);
                getPreferences().edit().putLong(key, Double.doubleToLongBits(result)).apply();
            } catch (Exception e2) {
                // If the float read also fails, 0 is returned and nothing is rewritten.
                result = 0;
            }
        }

        return result;
    }

    public long getConfigDownloadTime() {
        return getPreferences().getLong("config_download_time", 0);
    }

    public final SharedPreferences getPreferences() {
        Context appContext = SdkHelpers.appContext;
        // A null appContext throws here.
        return appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
    }

    private LocationPrefs() {
    }
}

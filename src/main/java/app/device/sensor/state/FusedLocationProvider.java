package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.telemetry.LocationPrefs;

/**
 * The fused location source. One instance is shared; whoever needs it first gets it through
 * source(), which sets its fields and calls startUpdates. Each fix is kept, saved in LocationPrefs
 * and passed to the listeners.
 */
public class FusedLocationProvider implements MeasurementSource {

    public static final class Holder {
        public static final FusedLocationProvider instance = new FusedLocationProvider();
    }

    /**
     * Updates are asked for once a minute.
     */
    public static final long UPDATE_INTERVAL_MS = 60000L;

    public FusedLocationProviderClient locationClient;
    public SettingsClient settingsClient;
    public LocationPrefs locationPrefs;
    public LocationSettings locationSettings;
    public PermissionsChecker permissionsChecker;
    public RemoteConfig config;
    /**
     * The fix saved by an earlier run, given out until the first new fix arrives.
     */
    public TimeFixedLocation initialLocation;
    public volatile TimeFixedLocation latestLocation;
    public LocationUpdateListener callback;

    public final Set<ResultListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The location source that the remote config picks: the shared provider, set up on first use,
     * unless background.fused_location_provider_enabled is false (a missing key counts as
     * enabled), else LocationNoop.
     */
    public static synchronized MeasurementSource source() {
        RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;
        if (!config.backgroundConfig.getBooleanOr("fused_location_provider_enabled", true)) {
            return LocationNoop.Holder.instance;
        }
        FusedLocationProvider provider = Holder.instance;
        if (provider.locationClient == null) {
            Context context = SdkHelpers.appContext;
            provider.permissionsChecker = PermissionsChecker.Holder.instance;
            provider.locationSettings = new LocationSettings();
            provider.locationClient = new FusedLocationProviderClient(context);
            provider.settingsClient = new SettingsClient(context);
            provider.locationPrefs = LocationPrefs.Holder.INSTANCE;
            provider.config = config;
            // The provider starts from the location last saved in LocationPrefs.
            provider.initialLocation = provider.locationPrefs.loadSavedLocation();
            provider.callback = new LocationUpdateListener(provider);
            provider.startUpdates();
        }
        return provider;
    }

    /**
     * Reads the location settings, then asks for updates on the main looper. Without location
     * permission nothing is asked for and the saved fix stays the result.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public void startUpdates() {
        LocationManager locationManager = (LocationManager) SdkHelpers.appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationSettings.gpsUsable.set(gps);
            locationSettings.networkUsable.set(network);
            locationSettings.locationEnabled.set(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? locationManager.isLocationEnabled() : gps || network);
        }
        if (permissionsChecker.hasLocation()) {
            locationClient.requestLocationUpdates(LocationRequest.create().setInterval(UPDATE_INTERVAL_MS), callback, Looper.getMainLooper());
        }
    }

    public void onLocation(Location location) {
        TimeFixedLocation fix = new TimeFixedLocation(location);
        latestLocation = fix;
        locationPrefs.saveLocation(fix);
        for (ResultListener listener : listeners) {
            listener.onResult(fix);
        }
    }

    /**
     * True when the result is younger than the config's location_max_age_ms, measured by its
     * location_age_method.
     */
    @Override
    public boolean isAvailable() {
        return SdkHelpers.isRecentLocation(getResult(), config.getLocationAgeMethod(), config.getLocationMaxAgeMs());
    }

    @Override
    public TimeFixedLocation getResult() {
        TimeFixedLocation location = latestLocation;
        return location != null ? location : initialLocation;
    }

    @Override
    public void register(ResultListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(ResultListener listener) {
        listeners.remove(listener);
    }
}

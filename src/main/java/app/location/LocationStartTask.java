package app.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.SettingsClient;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.state.LocationNoop;
import app.device.sensor.state.LocationProvider2;
import app.device.sensor.state.LocationSettings;
import app.device.sensor.state.LocationUpdateListener;
import app.device.sensor.state.MeasurementSource;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.telemetry.LocationPrefs;

/**
 * Picks the location source from remote config and registers the tracker with it. It runs on the
 * executor started by UiUpdateInterface.
 */
public class LocationStartTask implements Runnable {
    private final LocationTracker updateState;

    public LocationStartTask(LocationTracker updateState) {
        this.updateState = updateState;
    }

    @Override
    public void run() {
        RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;
        // A missing key counts as enabled, so the fused provider is the default.
        var useFusedLocation = config.backgroundConfig.getBooleanOr("fused_location_provider_enabled", true);

        MeasurementSource source;
        if (useFusedLocation) {
            Context context = SdkHelpers.appContext;
            var resilience = LocationPrefs.Holder.INSTANCE;
            var permissionUtil = PermissionsChecker.Holder.instance;
            var provider = LocationProvider2.Holder.instance;
            source = provider;
            // The provider is set up only once
            if (provider.locationClient == null) {
                provider.permissionsChecker = permissionUtil;
                provider.locationSettings = new LocationSettings();
                provider.locationClient = new FusedLocationProviderClient(context);
                provider.settingsClient = new SettingsClient(context);
                provider.locationPrefs = resilience;
                provider.config = config;
                // The provider starts from the location last saved in LocationPrefs.
                provider.initialLocation = resilience.loadSavedLocation();
                provider.callback = new LocationUpdateListener(provider);
                provider.startUpdates();
            }
        } else {
            source = LocationNoop.Holder.instance;
        }

        // Registration happens on both branches and on every run.
        source.register(updateState);
    }
}

package app.location;

import android.content.Context;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.MeasurementType;
import app.device.sensor.state.LocationNoop;
import app.device.sensor.state.LocationProvider;
import app.device.sensor.state.LocationProvider2;
import app.device.sensor.state.LocationSettings;
import app.device.sensor.state.MeasurementSource;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.telemetry.LocationPrefs;

import java.util.Map;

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
        Map<MeasurementType, String> measurementNames = ConfigSelector.measurementNames;
        RemoteConfig config = ConfigSelector.Holder.instance.remoteConfig;
        // A missing key counts as enabled, so the fused provider is the default.
        var useFusedLocation = config.backgroundConfig.getBoolean("fused_location_provider_enabled", true);

        MeasurementSource source;
        if (useFusedLocation) {
            Context context = SdkHelpers.appContext;
            var resilience = LocationPrefs.Holder.instance;
            var permissionUtil = PermissionsChecker.Holder.instance;
            var provider = LocationProvider2.Holder.instance;
            source = provider;
            // The provider is set up only once
            if (provider.locationClient == null) {
                provider.permissionsChecker = permissionUtil;
                provider.settings = new LocationSettings();
                e.b.a.c.c.k.a.g_2<e.b.a.c.f.d.t> locationApi = e.b.a.c.g.d_2.a;
                provider.locationClient = new e.b.a.c.g.a(context);
                provider.settingsClient = new e.b.a.c.g.i_2(context);
                provider.resiliencePrefs = resilience;
                provider.config = config;
                // The provider starts from the location last saved in LocationPrefs.
                provider.latestLocation = resilience.loadSavedLocation();
                provider.locationStateManager = new LocationProvider(provider);
                provider.initPlayServicesClients();
            }
        } else {
            source = LocationNoop.Holder.instance;
        }

        // Registration happens on both branches and on every run.
        source.register(updateState);
    }
}

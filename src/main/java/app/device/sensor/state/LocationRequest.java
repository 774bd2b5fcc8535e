package app.device.sensor.state;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

/**
 * Takes the current fix of the location source that the remote config picks. It asks nothing of
 * the device itself: the source keeps the fix up to date.
 */
public class LocationRequest extends FinishListenerHub implements Instruction {
    public ColumnName result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_HAS_RECENT_LOCATION;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;
        LocationProvider2 provider = LocationProvider2.Holder.instance;
        // Same flag and default as the places that set the provider up.
        MeasurementSource source = config.backgroundConfig.getBooleanOr("fused_location_provider_enabled", true)
                ? provider : LocationNoop.Holder.instance;
        result = new ColumnName(source.getResult(), provider.locationSettings, config.getLocationAgeMethod(),
                config.getLocationMaxAgeMs());
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }
}

package app.device.sensor.state;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

/**
 * Takes the current fix of the location source that the remote config picks, setting the source
 * up on first use. It asks nothing of the device itself: the source keeps the fix up to date.
 */
public class LocationMeasurement extends FinishListenerHub implements Instruction {
    public LocationFixResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_HAS_RECENT_LOCATION;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;
        MeasurementSource source = FusedLocationProvider.source();
        result = new LocationFixResult(source.getResult(), FusedLocationProvider.Holder.instance.locationSettings,
                config.getLocationAgeMethod(), config.getLocationMaxAgeMs());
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

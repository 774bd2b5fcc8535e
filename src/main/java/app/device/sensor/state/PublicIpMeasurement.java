/*
 * Runs as an instruction that builds a PublicIpResult in perform and hands it over in
 * retrieveResult, notifying finish listeners first. The result's enabled flag comes from the
 * remote background config and decides whether the stored IP values are written or left null.
 */
package app.device.sensor.state;

import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.telemetry.LocationPrefs;
import app.sdk.data.result.MeasurementOutput;


public class PublicIpMeasurement extends FinishListenerHub implements Instruction
{
    public PublicIpResult result;

    public PublicIpMeasurement()
    {
    }

    @Override
    public MeasurementType getType()
    {
        return MeasurementType.LAST_PUBLIC_IP;
    }

    @Override
    public void perform(AnalyticsEvent event)
    {
        // getBooleanOr is given true as its fallback, so collection stays on unless the background
        // config carries this key set to false.
        boolean value = ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.getBooleanOr("ip_collection_enabled", true);
        result = new PublicIpResult(value, LocationPrefs.Holder.INSTANCE);
    }

    @Override
    public int getTimeRequired()
    {
        return 0;
    }

    @Override
    public MeasurementOutput retrieveResult()
    {
        // result is assigned only in perform, so a retrieve before any perform returns null.
        notifyFinish();
        return result;
    }
}

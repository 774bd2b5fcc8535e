/*
 * An instruction whose perform marks the shared result as DEVICE_BOOT whatever event it gets;
 * retrieveResult notifies the finish listeners and then returns that same result object.
 */
package app.device.sensor.state;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * Whether the device is on: while this code runs it is, so the result is always DEVICE_BOOT.
 */
public class DeviceOnOffMeasurement extends FinishListenerHub implements Instruction {
    /**
     * Created once per instance and never replaced, so every retrieveResult hands back this one
     * object.
     */
    public final StateEventResult result = new StateEventResult();

    @Override
    public MeasurementType getType() {
        return MeasurementType.DEVICE_ON_OFF;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        result.status = ResultStatus.DEVICE_BOOT;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        // Listeners are notified on every call, before the result is returned.
        notifyFinish();
        return result;
    }
}

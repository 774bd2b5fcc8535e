/*
 * A measurement whose result is one lazily created IntensiveTransferResult. perform only makes
 * sure the result exists, and retrieveResult notifies finish listeners and returns that same
 * object.
 */
package app.device.sensor.state;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

public class IntensiveTransferProbe extends FinishListenerHub implements Instruction {

    public IntensiveTransferResult state;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER;
    }

    /**
     * Synchronized so concurrent callers never create two results; retrieveResult also creates the
     * result on demand if perform has not run.
     */
    public final synchronized IntensiveTransferResult getState() {
        if (state == null) {
            state = new IntensiveTransferResult();
        }
        return state;
    }

    @Override
    public synchronized void perform(AnalyticsEvent event) {
        getState();

    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return getState();
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}

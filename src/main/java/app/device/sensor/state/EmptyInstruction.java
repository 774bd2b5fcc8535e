/*
 * Instruction of type EMPTY that does no work: perform is a no-op, it asks for zero time, and
 * retrieveResult yields null output.
 */
package app.device.sensor.state;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

public class EmptyInstruction extends FinishListenerHub implements Instruction {

    @Override
    public MeasurementType getType() {
        return MeasurementType.EMPTY;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        // Finish is still signalled before returning, even with nothing to report.
        notifyFinish();
        return null;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent measurementEvent) {
        // Perform nothing
    }
}

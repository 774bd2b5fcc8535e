/*
 * Records a single timestamp as an instruction: perform stores it in a new TimeMeasurement, and
 * retrieveResult signals completion and returns it.
 */
package app.device.sensor.state;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

public class TimeScan extends FinishListenerHub implements Instruction {

    public TimeMeasurement result;

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.TIME;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        result = new TimeMeasurement();

        // The event's time is used when positive. A null event, or a time of 0 or less, falls back
        // to the current wall-clock time in milliseconds.
        long timestamp = 0;
        if (event != null) {
            timestamp = event.time;
        }
        if (timestamp <= 0) {
            timestamp = System.currentTimeMillis();
        }
        result.time = timestamp;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        // Before perform runs, result is null, and that null is returned.
        notifyFinish();
        return result;
    }
}

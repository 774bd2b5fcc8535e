/*
 * Trigger-sensor measurement for the significant-motion sensor with a fixed 2000 ms window.
 * getResult hands out one shared SignificantMotionResult, creating it on first use and stamping it
 * with that window on every call.
 */
package app.device.sensor.state;

import android.hardware.Sensor;

import app.device.sensor.MeasurementType;

/**
 * TriggerSensorMeasurement of a significant motion
 */
public class SignificantMotionRequest extends TriggerSensorMeasurement {

    /**
     * Used both as the time required and as the timeout written into the result.
     */
    public final static int MEASUREMENT_DURATION_MS = 2000;

    @Override
    public MeasurementType getType() {
        return MeasurementType.SIGNIFICANT_MOTION;
    }

    @Override
    public TriggerResult getResult() {
        if (SignificantMotionResult.instance == null) {
            SignificantMotionResult.instance = new SignificantMotionResult();
        }
        SignificantMotionResult returnResult = SignificantMotionResult.instance;
        returnResult.setTimeout(MEASUREMENT_DURATION_MS);
        return returnResult;
    }

    @Override
    public int getTimeRequired() {
        return MEASUREMENT_DURATION_MS;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_SIGNIFICANT_MOTION;
    }
}

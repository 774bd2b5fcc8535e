package app.device.measure;

import app.device.sensor.measurement.Measurement;

/**
 * A measurement that says how long, in milliseconds, it needs before its result is ready.
 */
public interface TimedTask extends Measurement {
    int getTimeRequired();
}

package app.device.sensor.measurement;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.sdk.data.result.MeasurementOutput;

/**
 * Something that can be performed for an event and then asked for its result.
 */
public interface Measurement {
    MeasurementType getType();

    void perform(AnalyticsEvent event);

    MeasurementOutput retrieveResult();
}

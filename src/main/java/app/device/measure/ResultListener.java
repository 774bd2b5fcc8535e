package app.device.measure;

import app.sdk.data.result.MeasurementOutput;

import java.util.List;

/**
 * Receives the results that a measurement publishes.
 */
public interface ResultListener {
    void onResult(MeasurementOutput measurement);

    void onResults(List<MeasurementOutput> measurements);
}

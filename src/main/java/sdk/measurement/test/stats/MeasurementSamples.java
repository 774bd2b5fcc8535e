package sdk.measurement.test.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * The values one task measured (latencies in ms, or interval speeds in bit/s), in the order
 * measured. Safe to add to from several transfer threads.
 */
public class MeasurementSamples {
    private final List<Float> values = new ArrayList<>();

    public synchronized void add(float value) {
        values.add(value);
    }

    public synchronized List<Float> getValues() {
        return new ArrayList<>(values);
    }
}

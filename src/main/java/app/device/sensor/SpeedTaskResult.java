/*
 * Gathers at most one output per runtime class and writes them all into one row whose name column
 * starts as "test". Its status is always EMPTY, and the constructor keeps the Builder's map
 * itself.
 */
package app.device.sensor;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

import java.util.HashMap;

public class SpeedTaskResult implements MeasurementOutput {
    public final HashMap<Class, MeasurementOutput> results;

    public SpeedTaskResult(Builder builder) {
        results = builder.results;
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        // Put first, so a child output that writes its own name column replaces it.
        values.put("name", "test");
        for (MeasurementOutput result : results.values()) {
            result.fillContentValues(values);
        }
        return values;
    }

    public static class Builder {
        public final HashMap<Class, MeasurementOutput> results = new HashMap<>();

        public Builder add(MeasurementOutput result) {
            if (result != null) {
                // A second output of the same class replaces the first; null is ignored.
                results.put(result.getClass(), result);
            }
            return this;
        }
    }
}

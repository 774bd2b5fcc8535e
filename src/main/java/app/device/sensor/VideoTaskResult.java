/*
 * Gathers at most one output per runtime class and writes them into one row after its name column.
 * Its status is always EMPTY.
 */
package app.device.sensor;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

import java.util.HashMap;

public class VideoTaskResult implements MeasurementOutput {
    public String name = "";
    public final HashMap<Class, MeasurementOutput> results;

    public VideoTaskResult(Builder builder) {
        // Set to null here, so the name column is written as null unless a child output puts its
        // own.
        name = null;
        results = builder.results;
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        values.put("name", name);
        for (MeasurementOutput result : results.values()) {
            result.fillContentValues(values);
        }
        return values;
    }

    public static class Builder {
        public final HashMap<Class, MeasurementOutput> results = new HashMap<>();

        public Builder add(MeasurementOutput result) {
            if (result != null) {
                // A later output of the same runtime class replaces the earlier one, and null is
                // ignored.
                results.put(result.getClass(), result);
            }
            return this;
        }
    }
}

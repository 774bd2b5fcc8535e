/*
 * Holds a name and a set of measurement outputs keyed by their runtime class, and writes all of
 * them into one ContentValues row; its status is always EMPTY. The constructor keeps the Builder's
 * map itself, so later additions to it still show up.
 */
package app.device.sensor;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

import java.util.HashMap;

public class CoreResult implements MeasurementOutput {
    public String name = "";
    public HashMap<Class, MeasurementOutput> results;

    public CoreResult(Builder builder) {
        name = builder.name;
        results = builder.results;
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        values.put("name", name);
        // Each output writes its own columns. If two outputs use the same key, the one that
        // HashMap iteration reaches later wins.
        for (MeasurementOutput result : results.values()) {
            result.fillContentValues(values);
        }
        return values;
    }

    public CoreResult() {
        results = new HashMap<>();
    }

    public static class Builder {
        public String name;
        public final HashMap<Class, MeasurementOutput> results = new HashMap<>();
    }
}

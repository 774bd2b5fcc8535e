package app.device.sensor;

import android.content.ContentValues;

import com.measurement.sdk.shared.base.data.results.Result;
import com.measurement.sdk.shared.base.types.ResultType;

import java.util.HashMap;

/**
 * Combined speed row made of the engine, SIM core and device state results, keyed by class.
 */
public class SpeedTaskResult implements Result {
    public final HashMap<Class, Result> results;

    public SpeedTaskResult(Builder builder) {
        results = builder.results;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.EMPTY;
    }

    @Override
    public ContentValues putContentValues(ContentValues values) {
        // Written first, so any component that also writes name, as CoreResult does with its
        // trigger, replaces "test".
        values.put("name", "test");
        for (Result result : results.values()) {
            result.putContentValues(values);
        }
        return values;
    }

    public static class Builder {
        public final HashMap<Class, Result> results = new HashMap<>();

        /**
         * Null is skipped, and a second result of the same class replaces the first.
         */
        public Builder add(Result result) {
            if (result != null) {
                results.put(result.getClass(), result);
            }
            return this;
        }
    }
}

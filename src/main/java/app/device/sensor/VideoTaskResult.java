package app.device.sensor;

import android.content.ContentValues;

import com.measurement.sdk.shared.base.data.results.Result;
import com.measurement.sdk.shared.base.types.ResultType;

import java.util.HashMap;

/**
 * Combined video row made of the engine, SIM core and device state results, keyed by class.
 */
public class VideoTaskResult implements Result {
    public String name = "";
    public final HashMap<Class, Result> results;

    public VideoTaskResult(Builder builder) {
        // name is null after construction, so the row's name stays null unless a component such as
        // CoreResult writes it afterwards.
        name = null;
        results = builder.results;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.EMPTY;
    }

    @Override
    public ContentValues putContentValues(ContentValues values) {
        values.put("name", name);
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

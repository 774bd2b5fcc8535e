package app.device.sensor;

import android.content.ContentValues;

import com.measurement.sdk.shared.base.data.results.Result;
import com.measurement.sdk.shared.base.types.ResultType;

import java.util.HashMap;

/**
 * Per-SIM result whose name is set to the trigger by the tasks. Nested results are keyed by class,
 * for example LocationResult.
 */
public class CoreResult implements Result {
    public String name = "";
    public HashMap<Class, Result> results;

    public CoreResult(Builder builder) {
        name = builder.name;
        // The builder's map is used as is, not copied.
        results = builder.results;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.EMPTY;
    }

    @Override
    public ContentValues putContentValues(ContentValues values) {
        // Nested results write after name, so one that also writes name wins.
        values.put("name", name);
        for (Result result : results.values()) {
            result.putContentValues(values);
        }
        return values;
    }

    /**
     * Leaves name empty and starts an empty result map.
     */
    public CoreResult() {
        results = new HashMap<>();
    }

    public static class Builder {
        public String name;
        public final HashMap<Class, Result> results = new HashMap<>();
    }
}

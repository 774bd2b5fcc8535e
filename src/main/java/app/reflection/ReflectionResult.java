/*
 * Holds one reflection measurement's name, time and reflected text, and writes them as the NAME,
 * TIME and REFLECTION values of a reflection table row.
 */
package app.reflection;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;
import app.helpers.SdkHelpers;

public class ReflectionResult implements MeasurementOutput {
    public String name;
    public long time;
    public String reflection;
    /**
     * Each key pairs the column's Java type with the int reported by getVersionAdded.
     */
    public enum ReflectionResultKey implements ColumnSpec {
        NAME(3057000, String.class),
        TIME(3052000, Long.class),
        REFLECTION(3052000, String.class);

        public final Class type;
        public final int version;

        private ReflectionResultKey(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.type;
        }

        @Override
        public int getVersionAdded() {
            return this.version;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        // Iterates values() in declaration order, so a new constant adds a column. It puts null
        // unless getValue also has a case for that constant.
        for (ReflectionResultKey key : ReflectionResultKey.values()) {
            SdkHelpers.putContentValue(values, key.getName(), getValue(key));
        }
        return values;
    }

    private Object getValue(ReflectionResultKey key) {
        switch (key) {
            case NAME:
                return name;
            case TIME:
                // The long time is boxed to a Long, which matches the TIME type.
                return time;
            case REFLECTION:
                return reflection;
            default:
                return null;
        }
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReflectionMeasurementResult{");
        sb.append("reflection='").append(reflection).append('\'');
        sb.append(", time=").append(time);
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public ResultStatus getStatus() {
        // No status is reported; callers always receive null.
        return null;
    }
}

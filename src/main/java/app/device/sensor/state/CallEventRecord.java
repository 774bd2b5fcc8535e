/*
 * Holds one call event's code, message and direction and writes them into a ContentValues row, one
 * column per CallEventField constant. A shared instance is reachable through getInstance, so
 * callers set the public fields on it and then call fillContentValues, which reads whatever values
 * are set at that moment.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

public class CallEventRecord implements MeasurementOutput {
    public static CallEventRecord instance;

    /**
     * Creates the shared record lazily on the first call; later calls return that same object, so
     * its fields carry over between uses.
     */
    public static CallEventRecord getInstance() {
        if (instance == null) {
            instance = new CallEventRecord();
        }
        return instance;
    }

    public String code;
    public String message;
    public CallDirection direction;

    @Override
    public ResultStatus getStatus() {
        // Always EMPTY; this record reports no status.
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues baseContentValues) {
        CallEventField[] callEventFields = CallEventField.values();
        for (int i = 0; i < callEventFields.length; i++) {
            Object value;
            CallEventField field = callEventFields[i];
            switch (field) {
                case CE_CODE:
                    value = code;
                    break;
                case CE_MSG:
                    value = message;
                    break;
                case CALL_DIRECTION:
                    value = direction != null ? direction : "";
                    break;
                default:
                    value = null;
            }
            SdkHelpers.putContentValue(baseContentValues, field.getName(), value);
        }
        return baseContentValues;
    }

    public enum CallEventField implements ColumnSpec {
        CE_CODE(3000000, Long.class),
        CE_MSG(3000000, String.class),
        CALL_DIRECTION(3013000, String.class),;

        public final Class type;
        public final int version;

        CallEventField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    public enum CallDirection {
        IN, OUT
    }
}

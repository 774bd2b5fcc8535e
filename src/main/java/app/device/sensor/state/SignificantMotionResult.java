/*
 * Output of the significant-motion measurement, kept as a single static instance that holds the
 * timeout set by the request. fillContentValues writes two columns: whether motion occurred, which
 * this code always writes as false, and the detection duration, taken from the timeout. getStatus
 * always reports EMPTY.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.schema.ColumnSpec;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

public class SignificantMotionResult implements MeasurementOutput, TriggerResult {

    /**
     * Set by SignificantMotionRequest.getResult. It is shared, so each request writes its timeout
     * into the same object.
     */
    public static SignificantMotionResult instance;
    public long timeout;

    public enum SignificantMotionKey implements ColumnSpec {
        SIG_MOTION_OCC(3000000, Boolean.class),
        /**
         * The duration column is typed Long to match the long timeout field.
         */
        SIG_MOTION_DETECT_DUR(3000000, Long.class);

        public final Class type;
        public final int version;

        SignificantMotionKey(int version, Class type) {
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

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public ContentValues fillContentValues(ContentValues contentValues) {
        for (SignificantMotionKey key : SignificantMotionKey.values()) {
            Object value = null;
            switch (key) {
                case SIG_MOTION_OCC:
                    value = false;
                    break;
                case SIG_MOTION_DETECT_DUR:
                    // The timeout is written as is; with the request's window this is 2000.
                    value = timeout;
                    break;
            }
            SdkHelpers.putContentValue(contentValues, key.getName(), value);
        }
        return contentValues;
    }
}

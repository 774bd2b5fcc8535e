package app.device.sensor.state;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * The state that an on/off probe read, as the event it stands for. It writes no columns.
 */
public class StateEventResult implements MeasurementOutput {
    /**
     * Null until a state was read, which reports EMPTY.
     */
    public ResultStatus status;

    @Override
    public ResultStatus getStatus() {
        return status == null ? ResultStatus.EMPTY : status;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        return values;
    }
}

/*
 * Reports whether intensive data transfer is on, read from a static flag each time getStatus is
 * called, and contributes no stored values.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class IntensiveTransferResult implements MeasurementOutput {

    @Override
    public ResultStatus getStatus() {
        AtomicBoolean transferActive = IntensiveDataTransferReceiver.intensiveTransferEnabled;
        ResultStatus status;
        if (transferActive.get()) {
            status = ResultStatus.INTENSIVE_DATA_TRANSFER_ON;
        } else {
            status = ResultStatus.INTENSIVE_DATA_TRANSFER_OFF;
        }
        return status;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        // Returns null instead of the passed ContentValues, so nothing is handed back to fill a
        // row.
        return null;
    }
}

package app.sdk.data.result;

import android.content.ContentValues;

import app.sdk.result.ResultStatus;

/**
 * The result of a measurement: a status and the columns it writes into a row.
 */
public interface MeasurementOutput {
    ResultStatus getStatus();

    ContentValues fillContentValues(ContentValues values);
}

/*
 * Base for sensor results that store a start and an end float and write one column for each field
 * a subclass lists.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import java.io.Serializable;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Shared functionality and state for sensor measurement results.
 */

public abstract class MeasurementRecord implements MeasurementOutput, Serializable {

	public float startValue;
	public float endValue;

	@Override
	public ResultStatus getStatus() {
		return ResultStatus.EMPTY;
	}

	public abstract ColumnSpec[] getFields();

	public abstract Object getFieldValue(ColumnSpec column);

	@Override
	public ContentValues fillContentValues(ContentValues cv) {
		// Subclasses choose the columns and their values; this loop only fixes the write order,
		// which follows getFields.
		for (ColumnSpec column : getFields()) {
			SdkHelpers.putContentValue(cv, column.getName(), getFieldValue(column));
		}
		return cv;
	}
}

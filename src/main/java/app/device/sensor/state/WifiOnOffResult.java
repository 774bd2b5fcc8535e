/*
 * Holds whether Wi-Fi was found on, reported both as a status and as the single WIFI_ON column.
 * getStatus maps null, true and false to EMPTY, WIFI_ON and WIFI_OFF. fillContentValues writes
 * every field through getValue, so WIFI_ON stays null until enabled is set.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

public class WifiOnOffResult implements MeasurementOutput {
	/**
	 * Null until set, which reports EMPTY.
	 */
	public Boolean enabled;

	@Override
	public ResultStatus getStatus() {
		return (enabled == null) ? ResultStatus.EMPTY : enabled ? ResultStatus.WIFI_ON : ResultStatus.WIFI_OFF;
	}

	@Override
	public ContentValues fillContentValues(ContentValues cv) {
		for (WifiOnOffField column : WifiOnOffField.values()) {
			SdkHelpers.putContentValue(cv, column.getName(), getValue(column));
		}
		return cv;
	}

	protected Object getValue(WifiOnOffField field) {
		// A field without a case here gives null. WIFI_ON is the only field so far.
		switch (field) {
		case WIFI_ON:
			return enabled;
		}
		return null;
	}

	/**
	 * Takes a primitive, so once it is called the field cannot be set back to null through this
	 * method.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "WifiOnOffResult{enabled=" + enabled + '}';
	}

	public enum WifiOnOffField implements ColumnSpec {
		WIFI_ON(3_000_000, Boolean.class);

		public final int version;
		public final Class type;

		WifiOnOffField(int version, Class type) {
			this.type = type;
			this.version = version;
		}

		@Override
		public Class getType() {
			return type;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public int getVersionAdded() {
			return version;
		}
	}
}

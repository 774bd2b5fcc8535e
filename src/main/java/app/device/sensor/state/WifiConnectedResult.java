/*
 * Keeps the raw connection type and a Wi-Fi flag derived from it; the flag drives getStatus, and
 * the type is the only column written.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

public class WifiConnectedResult implements MeasurementOutput {

	/**
	 * Defaults to -1, so a result that was never set still writes -1 as the column value.
	 */
	public Integer connectionType = -1;
	/**
	 * Stays null until setConnectionType runs, and that null is what makes getStatus report EMPTY.
	 */
	public Boolean wifiConnected;

	@Override
	public ResultStatus getStatus() {
		// For example, type 1 gives WIFI_CONNECTED and type 0 gives WIFI_DISCONNECTED.
		return (wifiConnected == null) ? ResultStatus.EMPTY : wifiConnected ? ResultStatus.WIFI_CONNECTED : ResultStatus.WIFI_DISCONNECTED;
	}

	@Override
	public ContentValues fillContentValues(ContentValues cv) {
		for (WifiConnectedField column : WifiConnectedField.values()) {
			SdkHelpers.putContentValue(cv, column.getName(), getValue(column));
		}
		return cv;
	}

	protected Object getValue(WifiConnectedField field) {
		switch (field) {
		case NETWORK_CONNECTION_TYPE:
			return connectionType;
		}
		// No current constant reaches this, since NETWORK_CONNECTION_TYPE is the only one and has
		// a case.
		return null;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
		// Only ConnectivityManager.TYPE_WIFI (1) counts as connected. Any other value, -1
		// included, marks disconnected, so after any call the status is never EMPTY.
		this.wifiConnected = connectionType == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("WifiConnectedMeasurementResult{");
		sb.append("networkConnectionType=").append(connectionType);
		sb.append(", wifiConnected=").append(wifiConnected);
		sb.append('}');
		return sb.toString();
	}

	public enum WifiConnectedField implements ColumnSpec {

		/**
		 * Its name() doubles as the column name written by fillContentValues.
		 */
		NETWORK_CONNECTION_TYPE(3_000_000, Integer.class); //

		public final int version;
		public final Class type;

		WifiConnectedField(int version, Class type) {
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

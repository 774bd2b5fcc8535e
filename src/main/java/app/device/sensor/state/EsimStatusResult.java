/*
 * Holds the eSIM readings as nullable fields and writes them into ContentValues, one entry per
 * EsimStatusKey. Each key carries its column's value type and the version number in which the
 * column was added. getStatus returns null.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import java.io.Serializable;

import app.helpers.SdkHelpers;
import app.sdk.schema.ColumnSpec;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

public class EsimStatusResult implements MeasurementOutput, Serializable {
	public Boolean enabled;
	public String osVersion;
	public Integer cardId;


	/**
	 * The constant's name doubles as the column name through getName.
	 */
	public enum EsimStatusKey implements ColumnSpec {
		IS_ESIM_ENABLED(3037000, Boolean.class),
		ESIM_OS_VERSION(3037000, String.class),
		/**
		 * This key was added later than the other two, so its version number is higher.
		 */
		ESIM_CARD_ID_FOR_DEFAULT_EUICC(3054000, Integer.class);

		public final Class type;
		public final int version;

		EsimStatusKey(int version, Class type) {
			this.type = type;
			this.version = version;
		}

		@Override public String getName() {
			return this.name();
		}

		@Override public Class getType() {
			return type;
		}

		@Override public int getVersionAdded() {
			return version;
		}
	}

	@Override
	public ResultStatus getStatus() {
		return null;
	}

	@Override
	public ContentValues fillContentValues(ContentValues contentValues) {
		for (EsimStatusKey key : EsimStatusKey.values()) {
			Object value = null;
			// Every key needs a case here; a key without one is written with a null value.
			switch (key) {
				case IS_ESIM_ENABLED:
					value = enabled;
					break;
				case ESIM_OS_VERSION:
					value = osVersion;
					break;
				case ESIM_CARD_ID_FOR_DEFAULT_EUICC:
					value = cardId;
					break;
			}
			SdkHelpers.putContentValue(contentValues, key.getName(), value);
		}
		return contentValues;
	}
}

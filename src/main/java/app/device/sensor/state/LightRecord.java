/*
 * Maps the two light columns onto the start and end values held in MeasurementRecord, which writes
 * them through fillContentValues.
 */
package app.device.sensor.state;

import app.sdk.schema.ColumnSpec;

public class LightRecord extends MeasurementRecord {

	@Override
	public Object getFieldValue(ColumnSpec field) {
		// The column must be a LightField, or this cast throws ClassCastException.
		switch (((LightField) field)) {
		// LIGHT reads startValue and LIGHT_ACC reads endValue; both are floats and stay 0 until
		// set.
		case LIGHT:
			return startValue;
		case LIGHT_ACC:
			return endValue;
		default:
			return null;
		}
	}

	@Override
	public ColumnSpec[] getFields() {
		// The declaration order here sets the order in which the columns are written.
		return LightField.values();
	}

	public enum LightField implements ColumnSpec {

		LIGHT(3_000_000, Float.class), //
		LIGHT_ACC(3_000_000, Integer.class); //

		public final int version;
		public final Class type;

		LightField(int version, Class type) {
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

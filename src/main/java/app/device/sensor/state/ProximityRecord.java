/*
 * Maps a MeasurementRecord's startValue and endValue to the PROXIMITY and PROXIMITY_ACC columns,
 * both typed Float, exposed through getFields and getFieldValue.
 */
package app.device.sensor.state;

import app.sdk.schema.ColumnSpec;

public class ProximityRecord extends MeasurementRecord {

    @Override
    public ColumnSpec[] getFields() {
        return ProximityField.values();
    }

    @Override
    public Object getFieldValue(ColumnSpec field) {
        switch((ProximityField)field) {
            case PROXIMITY:
                return startValue;
            case PROXIMITY_ACC:
                return endValue;
        }
        return null;
    }

    public enum ProximityField implements ColumnSpec {
        PROXIMITY(3025000, Float.class),
        PROXIMITY_ACC(3025000, Float.class),;

        public final int version;
        public final Class type;

        ProximityField(int version, Class type) {
            this.version = version;
            this.type = type;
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
}

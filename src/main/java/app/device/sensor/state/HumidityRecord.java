/*
 * Maps a MeasurementRecord's startValue and endValue to the HUMIDITY and HUMIDITY_ACC columns,
 * exposed through getFields and getFieldValue.
 */
package app.device.sensor.state;

import app.sdk.schema.ColumnSpec;

public class HumidityRecord extends MeasurementRecord {

    @Override
    public ColumnSpec[] getFields() {
        return HumidityField.values();
    }

    @Override
    public Object getFieldValue(ColumnSpec field) {
        switch((HumidityField)field) {
            case HUMIDITY:
                return startValue;
            case HUMIDITY_ACC:
                return endValue;
        }
        return null;
    }

    public enum HumidityField implements ColumnSpec {
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class),;

        public final Class type;
        public final int version;

        HumidityField(int version, Class type) {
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
}

/*
 * Maps a MeasurementRecord's startValue and endValue to the TEMPERATURE and TEMPERATURE_ACC
 * columns, exposed through getFields and getFieldValue.
 */
package app.device.sensor.state;

import app.sdk.schema.ColumnSpec;

public class TemperatureRecord extends MeasurementRecord {
    @Override
    public ColumnSpec[] getFields() {
        return TemperatureField.values();
    }

    @Override
    public Object getFieldValue(ColumnSpec field) {
        switch ((TemperatureField) field) {
            case TEMPERATURE:
                return startValue;
            case TEMPERATURE_ACC:
                return endValue;
        }
        return null;
    }

    public enum TemperatureField implements ColumnSpec {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class),;

        public final Class type;
        public final int version;

        TemperatureField(int version, Class type) {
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

package app.device.sensor.state;

import android.hardware.Sensor;

import app.device.sensor.MeasurementType;

public class HumiditySensorProbe extends SensorMeasurement {

    /**
     * Readings are held in a HumidityRecord, whose HUMIDITY and HUMIDITY_ACC columns take its
     * startValue and endValue.
     */
    public HumiditySensorProbe() {
        super(new HumidityRecord());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.HUMIDITY;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }
}

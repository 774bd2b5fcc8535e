/*
 * A sensor measurement for ambient temperature that stores its readings in a TemperatureRecord.
 */
package app.device.sensor.state;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.os.Build;

import app.device.sensor.MeasurementType;

public class TemperatureSensorProbe extends SensorMeasurement {
    public TemperatureSensorProbe() {
        super(new TemperatureRecord());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.TEMPERATURE;
    }

    /**
     * TargetApi marks the ambient temperature constant as needing API 14, which silences the lint
     * check for this method.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getSensorType() {
        return Sensor.TYPE_AMBIENT_TEMPERATURE;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }
}

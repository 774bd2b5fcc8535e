package app.device.sensor.state;

import android.hardware.Sensor;

import app.device.sensor.MeasurementType;

/**
 * Implements {@link  MeasurementType#LIGHT }
 *
 */
public class LightMeasurement extends SensorMeasurement
{

    public LightMeasurement()
    {
        // The reading object comes from here and holds the first sensor event. Its type must be a
        // LightRecord.
        super(new LightRecord());
    }

    @Override
    public MeasurementType getType()
    {
        return MeasurementType.LIGHT;
    }

    @Override
    public int getTimeRequired()
    {
        return 1000;
    }

    @Override
    public int getSensorType()
    {
        return Sensor.TYPE_LIGHT;
    }
}

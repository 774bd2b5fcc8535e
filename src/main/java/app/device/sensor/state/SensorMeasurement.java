/*
 * Registers itself as a listener for the subclass's sensor type when performed, then on the first
 * event stores the first value and the accuracy in the reading and unregisters. The registered
 * flag, switched with compareAndSet, ensures that a listener is added and removed at most once per
 * cycle even when perform, onSensorChanged and retrieveResult overlap. retrieveResult unregisters,
 * notifies listeners and returns the reading whether or not an event arrived.
 */
package app.device.sensor.state;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A <code>SensorMeasurement</code> represents a generic measurement using the
 * device's sensors
 */
public abstract class SensorMeasurement extends FinishListenerHub implements Instruction, SensorEventListener
{
    /**
     * Our sensor reading
     */
    public MeasurementRecord reading;

    public SensorManager sensorManager;
    public final AtomicBoolean registered = new AtomicBoolean(false);

    public SensorMeasurement(MeasurementRecord reading)
    {
        this.reading = reading;
    }

    public abstract int getSensorType();

    public final void unregister()
    {
        // Only unregister sensors if we were registered in the first place
        if (registered.compareAndSet(true, false))
        {
            // The manager is fetched again here in case perform has not stored it yet.
            if (sensorManager == null)
            {
                sensorManager = (SensorManager) SdkHelpers.appContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            }
            // If the service still can't be obtained, the flag is set back to true so that a later
            // unregister can try again.
            if (sensorManager != null)
            {
                sensorManager.unregisterListener(this);
            } else
            {
                //Puts back and returns
                registered.set(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        MeasurementRecord reading = this.reading;
        // The reading keeps the accuracy as endValue and the first value as startValue; an empty
        // values array gives 0.
        reading.endValue = event.accuracy;
        reading.startValue = event.values.length > 0 ? event.values[0] : 0f;
        unregister();
    }

    @Override
    public void perform(AnalyticsEvent event)
    {
        if (registered.compareAndSet(false, true))
        {
            sensorManager = (SensorManager) SdkHelpers.appContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            boolean success = false;
            if (sensorManager != null)
            {
                Sensor sensor = sensorManager.getDefaultSensor(getSensorType());
                if (sensor != null)
                {
                    // SENSOR_DELAY_FASTEST requests the quickest event rate, so the first reading
                    // arrives as early as possible.
                    success = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }

            // Clearing the flag on failure lets a later perform try again and stops unregister
            // from removing a listener that was never added.
            if (!success)
            {
                registered.set(false);
            }
        }
    }

    @Override
    public MeasurementOutput retrieveResult()
    {
        unregister();
        notifyFinish();
        return reading;
    }
}

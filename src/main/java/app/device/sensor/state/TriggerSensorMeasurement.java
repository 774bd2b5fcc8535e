/*
 * From API 18 on, perform requests a one-shot trigger for the subclass's sensor type and schedules
 * a Timer task that cancels the request after 2000 ms. If the trigger fires first, the subclass's
 * result gets a 2000 ms timeout set. retrieveResult also cancels the request, ignoring any
 * IllegalArgumentException, then notifies listeners and casts getResult to MeasurementOutput, so
 * the object getResult returns must implement that interface.
 */
package app.device.sensor.state;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class TriggerSensorMeasurement extends FinishListenerHub implements Instruction
{
    /**
     * Static, so every instance shares one SensorManager, fetched on the first perform.
     */
    public static SensorManager sensorManager;
    public Sensor sensor;

    public abstract int getSensorType();

    public abstract TriggerResult getResult();

    public final TriggerEventListener triggerListener = new TriggerEventListener()
    {
        @Override
        public void onTrigger(TriggerEvent event)
        {
            // A trigger sensor is one-shot, so this runs at most once per request.
            getResult().setTimeout(2000L);
        }
    };

    @Override
    public void perform(AnalyticsEvent event)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (sensorManager == null)
            {
                sensorManager = (SensorManager) SdkHelpers.appContext.getSystemService(Context.SENSOR_SERVICE);
            }

            // The sensor is replaced on each perform; when the device lacks one it is null and no
            // trigger is requested, although the cancel task is still scheduled.
            sensor = sensorManager.getDefaultSensor(getSensorType());

            if (sensor != null)
                sensorManager.requestTriggerSensor(triggerListener, sensor);


            // A new Timer, with its own thread, is created on every perform.
            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (triggerListener != null)
                    {
                        try
                        {
                            sensorManager.cancelTriggerSensor(triggerListener, sensor);
                        } catch (IllegalArgumentException e)
                        {
                        }
                    }
                }
            }, 2000L);

        }
    }

    @Override
    public MeasurementOutput retrieveResult()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            try
            {
                sensorManager.cancelTriggerSensor(triggerListener, sensor);
            } catch (IllegalArgumentException e)
            {
            }
        }
        notifyFinish();
        return (MeasurementOutput) getResult();
    }
}

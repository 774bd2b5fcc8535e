package app.schedule.monitors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;

import java.util.Collections;

/**
 * Watches the significant-motion sensor while monitoring; each trigger becomes a
 * SIGNIFICANT_MOTION event for the routine service. The sensor disarms itself after a trigger, so
 * it is armed again until monitoring stops. Devices without the sensor never send the event.
 */
public class SignificantMotionMonitor extends TriggerEventListener implements EventMonitor {

    public static final class Holder {
        public static final SignificantMotionMonitor INSTANCE = new SignificantMotionMonitor();
    }

    public boolean monitoring;

    @Override
    public synchronized void startMonitoring() {
        monitoring = true;
        SensorManager sensorManager = (SensorManager) SdkHelpers.appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor != null) {
            sensorManager.requestTriggerSensor(this, sensor);
        }
    }

    @Override
    public synchronized void stopMonitoring() {
        monitoring = false;
        SensorManager sensorManager = (SensorManager) SdkHelpers.appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor != null) {
            sensorManager.cancelTriggerSensor(this, sensor);
        }
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.SIGNIFICANT_MOTION;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
        synchronized (this) {
            if (monitoring) {
                startMonitoring();
            }
        }
    }
}

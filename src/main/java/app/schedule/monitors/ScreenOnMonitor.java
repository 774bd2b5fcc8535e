package app.schedule.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;

import java.util.Collections;

/**
 * Watches for the screen turning on. Registered at runtime while monitoring; each match becomes a
 * SCREEN_ON event for the routine service.
 */
public class ScreenOnMonitor extends BroadcastReceiver implements EventMonitor {

    /**
     * Created by ScheduleEvent on first use.
     */
    public static ScreenOnMonitor instance;

    public boolean registered;

    @Override
    public synchronized void startMonitoring() {
        if (!registered) {
            SdkHelpers.registerActions(this, Intent.ACTION_SCREEN_ON);
            registered = true;
        }
    }

    @Override
    public synchronized void stopMonitoring() {
        if (registered) {
            SdkHelpers.appContext.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.SCREEN_ON;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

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
 * Watches for a time zone change, which comes with a significant change of place and time.
 * Registered at runtime while monitoring; each match becomes a
 * SIGNIFICANT_LOCATION_AND_TIME_CHANGE event for the routine service.
 */
public class SignificantLocationChangeMonitor extends BroadcastReceiver implements EventMonitor {

    public static final class Holder {
        public static final SignificantLocationChangeMonitor INSTANCE = new SignificantLocationChangeMonitor();
    }

    public boolean registered;

    @Override
    public synchronized void startMonitoring() {
        if (!registered) {
            SdkHelpers.registerActions(this, Intent.ACTION_TIMEZONE_CHANGED);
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
        if (!Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.SIGNIFICANT_LOCATION_AND_TIME_CHANGE;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

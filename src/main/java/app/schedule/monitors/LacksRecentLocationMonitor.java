package app.schedule.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;

import java.util.Collections;

/**
 * Watches location provider changes; the event is sent when the recent-location check says there
 * is none. Registered at runtime while monitoring; each match becomes a LACKS_RECENT_LOCATION
 * event for the routine service.
 */
public class LacksRecentLocationMonitor extends BroadcastReceiver implements EventMonitor {

    public static final class Holder {
        public static final LacksRecentLocationMonitor INSTANCE = new LacksRecentLocationMonitor();
    }

    public boolean registered;

    @Override
    public synchronized void startMonitoring() {
        if (!registered) {
            SdkHelpers.registerActions(this, LocationManager.PROVIDERS_CHANGED_ACTION);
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
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())
                || !(new EventScheduler().hasMeasurementRelatedToEvent(EventScheduler.ScheduleEvent.LACKS_RECENT_LOCATION))) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.LACKS_RECENT_LOCATION;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

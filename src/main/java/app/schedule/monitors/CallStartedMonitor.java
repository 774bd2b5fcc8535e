package app.schedule.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;

import java.util.Collections;

/**
 * Watches for a call going off hook. Registered at runtime while monitoring; each match becomes a
 * CALL_STARTED event for the routine service.
 */
public class CallStartedMonitor extends BroadcastReceiver implements EventMonitor {

    public static final class Holder {
        public static final CallStartedMonitor INSTANCE = new CallStartedMonitor();
    }

    public boolean registered;

    @Override
    public synchronized void startMonitoring() {
        if (!registered) {
            SdkHelpers.registerActions(this, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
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
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
                || !(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.CALL_STARTED;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

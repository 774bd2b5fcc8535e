package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;

import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;
import app.schedule.ManifestReceiver;

import java.util.Collections;

/**
 * Declared in the manifest and always enabled: alarms do not survive a reboot, so every boot
 * becomes a DEVICE_BOOT event, which the routine dispatch turns into REFRESH_BASE_ROUTINES.
 */
public class BootReceiver extends BroadcastReceiver implements EventMonitor, ManifestReceiver {

    public static final class Holder {
        public static final BootReceiver INSTANCE = new BootReceiver();
    }

    @Override
    public void startMonitoring() {
    }

    @Override
    public void stopMonitoring() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.DEVICE_BOOT;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

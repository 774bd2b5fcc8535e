package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;

import app.routine.RoutineServiceParams;
import app.schedule.EventScheduler;
import app.schedule.monitors.IntensiveDataTransferOffMonitor;
import app.schedule.monitors.IntensiveDataTransferOnMonitor;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the intensive-data-transfer flag that the transfer probe reads. Its two actions set the
 * flag and, while the matching monitor is on, become INTENSIVE_DATA_TRANSFER_OFF or _ON events.
 */
public class IntensiveDataTransferReceiver extends BroadcastReceiver {

    public static final AtomicBoolean intensiveTransferEnabled = new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        EventScheduler.ScheduleEvent event;
        if ("com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF".equals(intent.getAction())) {
            intensiveTransferEnabled.set(false);
            event = IntensiveDataTransferOffMonitor.Holder.INSTANCE.monitoring
                    ? EventScheduler.ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF : null;
        } else if ("com.raltatia.action.INTENSIVE_DATA_TRANSFER_ON".equals(intent.getAction())) {
            intensiveTransferEnabled.set(true);
            event = IntensiveDataTransferOnMonitor.Holder.INSTANCE.monitoring
                    ? EventScheduler.ScheduleEvent.INTENSIVE_DATA_TRANSFER_ON : null;
        } else {
            return;
        }
        if (event != null) {
            RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
            builder.event = event;
            // The event needs no routine name, but the dispatch runs once per list entry.
            builder.routineList = Collections.singletonList(null);
            RoutineService.sendCommand(builder.build());
        }
    }
}

package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;
import app.schedule.ManifestReceiver;

import java.util.Collections;

/**
 * Declared in the manifest, disabled; monitoring enables the component. Each broadcast of
 * the battery being okay again becomes a BATTERY_OKAY event for the routine service.
 */
public class BatteryOkayReceiver extends BroadcastReceiver implements EventMonitor, ManifestReceiver {

    public static final class Holder {
        public static final BatteryOkayReceiver INSTANCE = new BatteryOkayReceiver();
    }

    @Override
    public void startMonitoring() {
        SdkHelpers.appContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(SdkHelpers.appContext, BatteryOkayReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void stopMonitoring() {
        SdkHelpers.appContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(SdkHelpers.appContext, BatteryOkayReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.BATTERY_OKAY;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

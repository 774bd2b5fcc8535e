package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventScheduler;
import app.schedule.TimeBasedMonitor;
import app.scheduling.periodic.AlarmDatabase;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the one-shot alarm of a routine and hands the ONE_SHOT event for it to the routine
 * service. A fired or expired one-shot is stored as consumed, so it runs once.
 */
public class OneShotReceiver extends BroadcastReceiver implements TimeBasedMonitor {

    /**
     * True while a one-shot event is being handed on.
     */
    public static final AtomicBoolean isRunning = new AtomicBoolean(false);

    public static final class SingletonHolder {
        public static final OneShotReceiver instance = new OneShotReceiver();
    }

    /**
     * The request code comes from the routine name in the intent, so each name has its own alarm.
     */
    public static PendingIntent getPendingIntent(Intent intent, int flags) {
        String name = intent.getStringExtra("EXTRAS_ROUTINE_NAME");
        return PendingIntent.getBroadcast(SdkHelpers.appContext, String.valueOf(name).hashCode(), intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleExpired(intent.getStringExtra("EXTRAS_ROUTINE_NAME"));
    }

    /**
     * Fires ONE_SHOT for the name now. The stored time becomes Long.MAX_VALUE, which never
     * passes, so later refreshes do not run it again.
     */
    public void handleExpired(String name) {
        isRunning.set(true);
        AlarmDatabase.getInstance().saveLastCreateTime(name, Long.MAX_VALUE);
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.ONE_SHOT;
        builder.routineList = Collections.singletonList(name);
        RoutineService.sendCommand(builder.build());
        isRunning.set(false);
    }

    public boolean isAlarmSet(String name) {
        Intent intent = new Intent(SdkHelpers.appContext, OneShotReceiver.class).putExtra("EXTRAS_ROUTINE_NAME", name);
        return getPendingIntent(intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancelAlarm(Intent intent) {
        PendingIntent pendingIntent = getPendingIntent(intent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarmManager = (AlarmManager) SdkHelpers.appContext.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public void cancel(Intent intent) {
        cancelAlarm(intent);
    }

    @Override
    public void startMonitoring() {
    }

    @Override
    public void stopMonitoring() {
    }
}

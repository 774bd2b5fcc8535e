package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventScheduler;
import app.schedule.PeriodicInstruction;
import app.schedule.TimeBasedMonitor;
import app.scheduling.periodic.AlarmDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Receives the periodic alarm of a routine, or is called by its timer, and hands the PERIODIC
 * event for that routine to the routine service.
 */
public class PeriodicReceiver extends BroadcastReceiver implements TimeBasedMonitor {

    /**
     * In-process timers of routines with periods under a minute, keyed by routine name.
     */
    public static final HashMap<String, Timer> timers = new HashMap<>();

    public static final class SingletonHolder {
        public static final PeriodicReceiver instance = new PeriodicReceiver();
    }

    /**
     * Extras are not part of PendingIntent identity, so the request code comes from the name:
     * each routine has its own alarm.
     */
    public static PendingIntent getPendingIntent(String name) {
        Context context = SdkHelpers.appContext;
        Intent intent = new Intent(context, PeriodicReceiver.class).putExtra("EXTRAS_ROUTINE_NAME", name);
        return PendingIntent.getBroadcast(context, String.valueOf(name).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.PERIODIC;
        builder.routineList = Collections.singletonList(intent.getStringExtra("EXTRAS_ROUTINE_NAME"));
        RoutineService.sendCommand(builder.build());
    }

    /**
     * Cancels the pending job of the instruction's name and stops its running task.
     */
    public void cancelJob(PeriodicInstruction instruction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        JobScheduler scheduler = SdkHelpers.appContext.getSystemService(JobScheduler.class);
        for (JobInfo job : SdkHelpers.getPendingSdkJobs(scheduler)) {
            if (instruction.name.equals(job.getTransientExtras().getString("extras_instruction_name"))) {
                scheduler.cancel(job.getId());
            }
        }
        AsyncTask task = PeriodicJobService.removeTask(instruction.name);
        if (task != null) {
            task.cancel(true);
        }
    }

    public void cancelTimer(String name) {
        synchronized (timers) {
            Timer timer = timers.remove(name);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Stops the routine however it was scheduled: alarm, timer and job.
     */
    public void cancel(String name) {
        cancelAlarms(AlarmDatabase.getInstance(), Collections.singletonList(name));
        cancelTimer(name);
        cancelJob(new PeriodicInstruction(name, 0L, 0L));
    }

    /**
     * The alarm rows stay in the database, so a later start keeps each alarm's phase.
     */
    public void cancelAlarms(AlarmDatabase alarmDatabase, List<String> names) {
        AlarmManager alarmManager = (AlarmManager) SdkHelpers.appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (String name : names) {
            alarmManager.cancel(getPendingIntent(name));
        }
    }

    @Override
    public void startMonitoring() {
    }

    @Override
    public void stopMonitoring() {
    }
}

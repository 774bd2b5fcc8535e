package com.raltatia.datacollection.schedules.timebased;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.helpers.SdkHelpers;
import app.schedule.PeriodicInstruction;
import app.scheduling.periodic.InstructionEqualityChecker;
import app.scheduling.periodic.JobRunInfo;
import app.scheduling.periodic.PeriodicJobHandle;
import app.scheduling.periodic.PeriodicJobTask;
import app.scheduling.periodic.ScreenStateMonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a routine with a period under a minute as one job: its PeriodicJobTask fires PERIODIC
 * every period while the screen is on.
 */
@SuppressLint("NewApi")
public class PeriodicJobService extends JobService {

    /**
     * Running tasks keyed by instruction name.
     */
    public static final Map<String, AsyncTask> runningTasks = new HashMap<>();
    public static ScreenStateMonitor screenMonitor;

    /**
     * A pending job with the same instruction name and should-run flag is kept instead.
     */
    public static void schedule(Context context, JobInfo jobInfo) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        SdkHelpers.logPendingJobs(scheduler);
        SdkHelpers.scheduleOrReplaceJob(jobInfo, scheduler, new InstructionEqualityChecker());
    }

    /**
     * The job id comes from the instruction name, and the first run waits for its delay.
     */
    public static JobInfo createJobInfo(PeriodicInstruction instruction, boolean shouldRun) {
        Bundle extras = new Bundle();
        extras.putString("extras_instruction_name", instruction.name);
        extras.putLong("extras_instruction_period", instruction.period);
        extras.putBoolean("extras_should_run", shouldRun);
        ComponentName componentName = new ComponentName(SdkHelpers.appContext, PeriodicJobService.class);
        return new JobInfo.Builder(String.valueOf(instruction.name).hashCode(), componentName)
                .setTransientExtras(extras)
                .setMinimumLatency(instruction.delay)
                .build();
    }

    public static AsyncTask removeTask(String name) {
        synchronized (runningTasks) {
            return runningTasks.remove(name);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Bundle extras = params.getTransientExtras();
        String name = extras.getString("extras_instruction_name");
        if (!extras.getBoolean("extras_should_run")) {
            return false;
        }
        if (screenMonitor == null) {
            screenMonitor = new ScreenStateMonitor(getApplicationContext());
        }
        PeriodicJobTask task = new PeriodicJobTask(screenMonitor, extras.getLong("extras_instruction_period"),
                new JobRunInfo(this, name, this, params), new PeriodicJobHandle(this));
        AsyncTask previous;
        synchronized (runningTasks) {
            previous = runningTasks.put(name, task);
        }
        if (previous != null) {
            previous.cancel(true);
        }
        // The task loops for the life of the job, so it gets a pool thread of its own.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * The task stops; returning true asks the system to run the job again later.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        AsyncTask task = removeTask(params.getTransientExtras().getString("extras_instruction_name"));
        if (task != null) {
            task.cancel(true);
        }
        return true;
    }
}

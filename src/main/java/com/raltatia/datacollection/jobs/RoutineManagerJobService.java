package com.raltatia.datacollection.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.helpers.SdkHelpers;
import app.job.ExtrasComparator;
import app.job.JobCallback;
import app.job.RandomHolder;
import app.routine.RoutineServiceParams;

/**
 * Runs a routine command as a job; the command travels in the job's transient extras.
 */
@TargetApi(Build.VERSION_CODES.O)
public class RoutineManagerJobService extends JobService {

    /**
     * Schedules the command unless an equal one is already pending.
     */
    public static void schedule(Context context, RoutineServiceParams params) {
        JobInfo.Builder builder = new JobInfo.Builder(RandomHolder.RANDOM.nextInt(),
                new ComponentName(context, RoutineManagerJobService.class));
        builder.setTransientExtras(SdkHelpers.routineToBundle(params));
        builder.setOverrideDeadline(0L);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        SdkHelpers.scheduleOrReplaceJob(builder.build(), scheduler, new ExtrasComparator());
    }

    /**
     * The callback finishes the job once the routine manager has the command.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        SdkHelpers.describeJobParameters(params);
        SdkHelpers.handleRoutineAction(params.getTransientExtras(), new JobCallback(params, this));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

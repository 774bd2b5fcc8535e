package app.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import app.routine.Routine;
import app.routine.RoutineListener;
import app.routine.RoutineManager;
import app.schedule.EventScheduler;

import java.util.List;

/**
 * Forwards each callback, then ends the job; false tells JobScheduler not to reschedule it.
 */
@TargetApi(26)
public class JobCallback implements RoutineListener {

    public final JobParameters jobParameters;
    public final JobService jobService;

    public JobCallback(JobParameters jobParameters, JobService jobService) {
        this.jobParameters = jobParameters;
        this.jobService = jobService;
    }

    @Override
    public void onRoutinesFound(List<String> list) {
        RoutineManager.Holder.INSTANCE.onRoutinesFound(list);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onErrorCode(int errorCode) {
        RoutineManager.Holder.INSTANCE.onErrorCode(errorCode);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onStart() {
        RoutineManager.Holder.INSTANCE.onStart();
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onEventTriggered(EventScheduler.ScheduleEvent scheduleEvent, String str) {
        RoutineManager.Holder.INSTANCE.onEventTriggered(scheduleEvent, str);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onRoutineChanged(String str) {
        RoutineManager.Holder.INSTANCE.onRoutineChanged(str);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onStop() {
        RoutineManager.Holder.INSTANCE.onStop();
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onRoutineReady(Routine routine) {
        RoutineManager.Holder.INSTANCE.onRoutineReady(routine);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onFinish() {
        RoutineManager.Holder.INSTANCE.onFinish();
        jobService.jobFinished(jobParameters, false);
    }

}

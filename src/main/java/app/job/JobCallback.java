/*
 * Links a job-service run to the routine manager. Each listener callback forwards its arguments to
 * the RoutineManager singleton, then calls jobFinished on the stored JobService with the stored
 * JobParameters and false. That reports the job as done without asking for a reschedule. The
 * parameters are fixed at construction, so every callback ends that same job.
 */
package app.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import app.routine.Routine;
import app.routine.RoutineListener;
import app.routine.RoutineManager;
import app.schedule.EventScheduler;

import java.util.List;

@TargetApi(26)
public class JobCallback implements RoutineListener {

    public final JobParameters jobParameters;
    public final JobService jobService;

    public JobCallback(JobParameters jobParameters, JobService jobService) {
        this.jobParameters = jobParameters;
        this.jobService = jobService;
    }

    @Override
    public void onDeleteRoutines(List<String> routineNames) {
        RoutineManager.Holder.INSTANCE.onDeleteRoutines(routineNames);
        // This runs only after the manager call returns; if that call throws, jobFinished is never
        // reached.
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onCollectionStateChanged(int collectionState) {
        RoutineManager.Holder.INSTANCE.onCollectionStateChanged(collectionState);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onDeleteAll() {
        RoutineManager.Holder.INSTANCE.onDeleteAll();
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onEventTriggered(EventScheduler.ScheduleEvent scheduleEvent, String routineName) {
        RoutineManager.Holder.INSTANCE.onEventTriggered(scheduleEvent, routineName);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onDeleteRoutine(String routineName) {
        RoutineManager.Holder.INSTANCE.onDeleteRoutine(routineName);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onCancelAllJobs() {
        RoutineManager.Holder.INSTANCE.onCancelAllJobs();
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onAddRoutine(Routine routine) {
        RoutineManager.Holder.INSTANCE.onAddRoutine(routine);
        jobService.jobFinished(jobParameters, false);
    }

    @Override
    public void onCancelAllAlarms() {
        RoutineManager.Holder.INSTANCE.onCancelAllAlarms();
        jobService.jobFinished(jobParameters, false);
    }

}

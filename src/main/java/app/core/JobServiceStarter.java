package app.core;

import android.content.Context;

import app.routine.RoutineServiceParams;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

/**
 * Failures to schedule the job service are swallowed, so callers cannot tell whether the routine
 * started.
 */
public class JobServiceStarter implements RoutineStarter {
    @Override
    public void start2(Context context, RoutineServiceParams serviceParams) {
        String method = "start() called with: context = [" + context + "], serviceParams = [" + serviceParams + "]";
        try {
            RoutineManagerJobService.schedule(context, serviceParams);
        } catch (IllegalStateException | SecurityException e) {
        }
    }
}

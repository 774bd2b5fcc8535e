/*
 * Starts routines by scheduling the job service with the given parameters; an
 * IllegalStateException or SecurityException from scheduling is dropped, so a failed start is
 * silent.
 */
package app.core;

import android.content.Context;

import app.routine.RoutineServiceParams;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

public class JobServiceStarter implements RoutineStarter {
    @Override
    public void start(Context context, RoutineServiceParams serviceParams) {
        try {
            RoutineManagerJobService.schedule(context, serviceParams);
        } catch (IllegalStateException | SecurityException e) {
        }
    }
}

/*
 * Common way to start routine work from a context and its parameters.
 */
package app.core;

import android.content.Context;

import app.routine.RoutineServiceParams;

public interface RoutineStarter {
    void start(Context context, RoutineServiceParams serviceParams);
}

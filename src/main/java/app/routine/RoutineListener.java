package app.routine;

import app.schedule.EventScheduler.ScheduleEvent;

import java.util.List;

/**
 * Receives callbacks about routines and the state of the core.
 */
public interface RoutineListener {
    /**
     * Called with a list of routine names to be executed.
     * @param routineNames  list of names to be executed
     */
    void onRoutinesFound(List<String> routineNames);

    /**
     * Called with an error code.
     */
    void onErrorCode(int errorCode);

    /**
     * Called when the core starts.
     */
    void onStart();

    /**
     * Called when a scheduled event for a routine is triggered.
     *
     * @param event scheduled event
     * @param routineName contains the name of the routine scheduled to be run
     */
    void onEventTriggered(ScheduleEvent event, String routineName);

    /**
     * Called when a routine has changed.
     *
     * @param routineName contains the name of the routine
     */
    void onRoutineChanged(String routineName);


    /**
     * Called when the core stops.
     */
    void onStop();

    /**
     * Called with a routine that is ready.
     * @param routine the ready routine
     */
    void onRoutineReady(Routine routine);


    /**
     * Called when the core has finished running its session.
     */
    void onFinish();
}

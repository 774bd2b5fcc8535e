package app.routine;

import app.schedule.EventScheduler.ScheduleEvent;

import java.util.List;

/**
 * Receives the routine commands and the collection state.
 */
public interface RoutineListener {
    /**
     * Called with a list of routine names to be deleted.
     * @param routineNames  list of names to be deleted
     */
    void onDeleteRoutines(List<String> routineNames);

    /**
     * Called with the collection state.
     */
    void onCollectionStateChanged(int collectionState);

    /**
     * Called to delete all routines.
     */
    void onDeleteAll();

    /**
     * Called when a scheduled event for a routine is triggered.
     *
     * @param event scheduled event
     * @param routineName contains the name of the routine scheduled to be run
     */
    void onEventTriggered(ScheduleEvent event, String routineName);

    /**
     * Called when a routine is to be deleted.
     *
     * @param routineName contains the name of the routine
     */
    void onDeleteRoutine(String routineName);


    /**
     * Called to cancel all jobs.
     */
    void onCancelAllJobs();

    /**
     * Called with a routine to be added.
     * @param routine the added routine
     */
    void onAddRoutine(Routine routine);


    /**
     * Called to cancel all alarms and timers.
     */
    void onCancelAllAlarms();
}

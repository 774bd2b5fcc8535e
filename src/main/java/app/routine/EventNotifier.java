/*
 * Runnable that asks the routine manager to run one time-based measurement per listed routine
 * name, in list order, all with the same schedule event.
 */
package app.routine;

import app.schedule.EventScheduler.ScheduleEvent;

import java.util.List;

public class EventNotifier implements Runnable {

    public final RoutineManager dispatcher;
    public final List routineNames;
    public final ScheduleEvent event;

    public EventNotifier(RoutineManager dispatcher, List routineNames, ScheduleEvent event) {
        this.dispatcher = dispatcher;
        this.routineNames = routineNames;
        this.event = event;
    }

    @Override
    public void run() {
        // Each element is cast to String, so a non-String element throws partway through the loop.
        for (Object s : routineNames) {
            dispatcher.runTimeBasedMeasurement(event, (String) s);
        }
    }
}

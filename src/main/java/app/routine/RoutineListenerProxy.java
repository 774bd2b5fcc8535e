/*
 * Each task is created with SdkHelpers.appContext as read at call time. The delete, add and cancel
 * callbacks use named task classes that receive the proxy itself and reach the wrapped listener
 * through its public listener field, as DeleteRoutinesEvent does. The collection-state and
 * event-triggered callbacks use anonymous tasks that capture their arguments. The order in which
 * tasks reach the listener depends on the executor.
 */
package app.routine;

import app.threading.ThreadPoolManager;
import app.schedule.EventScheduler.ScheduleEvent;
import app.helpers.SdkHelpers;

import java.util.List;

/**
 * Hands every callback to the thread pool, so the caller returns at once. The wrapped listener is
 * called only after the RoutineTask config-refresh check.
 */
public class RoutineListenerProxy implements RoutineListener {
    /**
     * Read by the task classes, for example proxy.listener in DeleteRoutinesEvent.
     */
    public final RoutineListener listener;
    public final ThreadPoolManager executor;

    public RoutineListenerProxy(ThreadPoolManager executor, RoutineListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onDeleteRoutines(List<String> routineNames) {
        // The list reference is stored as given, so changes the caller makes to it before the task
        // runs are seen by the listener.
        executor.execute(new DeleteRoutinesEvent(this, SdkHelpers.appContext, routineNames));
    }

    @Override
    public void onCollectionStateChanged(final int collectionState) {
        executor.execute(new RoutineTask(SdkHelpers.appContext) {
            @Override
            public void execute() {
                listener.onCollectionStateChanged(collectionState);
            }
        });
    }

    @Override
    public void onDeleteAll() {
        executor.execute(new DeleteAllEvent(this, SdkHelpers.appContext));
    }

    @Override
    public void onEventTriggered(final ScheduleEvent event, final String routineName) {
        // event and routineName are captured as final, so the task delivers the values passed in
        // this call.
        executor.execute(new RoutineTask(SdkHelpers.appContext) {
            @Override
            public void execute() {
                listener.onEventTriggered(event, routineName);
            }
        });
    }

    @Override
    public void onDeleteRoutine(String name) {
        executor.execute(new DeleteRoutineEvent(this, SdkHelpers.appContext, name));
    }

    @Override
    public void onCancelAllJobs() {
        executor.execute(new CancelAllJobsEvent(this, SdkHelpers.appContext));
    }

    @Override
    public void onAddRoutine(final Routine routine) {
        executor.execute(new AddRoutineEvent(this, SdkHelpers.appContext, routine));
    }

    @Override
    public void onCancelAllAlarms() {
        executor.execute(new CancelAllAlarmsEvent(this, SdkHelpers.appContext));
    }
}

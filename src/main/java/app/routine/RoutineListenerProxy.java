package app.routine;

import app.threading.ThreadPoolManager;
import app.schedule.EventScheduler.ScheduleEvent;
import app.helpers.SdkHelpers;

import java.util.List;

/**
 * Hands every callback to the thread pool, so the caller returns at once. The wrapped listener is
 * called only after the RoutineTask speed-test check.
 */
public class RoutineListenerProxy implements RoutineListener {
    public final RoutineListener listener;
    public final ThreadPoolManager executor;

    public RoutineListenerProxy(ThreadPoolManager executor, RoutineListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onRoutinesFound(List<String> routineNames) {
        // The list is passed on without a copy, so changes the caller makes before the task runs
        // are seen by the listener.
        executor.execute(new RoutinesFoundEvent(this, SdkHelpers.appContext, routineNames));
    }

    @Override
    public void onErrorCode(final int errorCode) {
        executor.execute(new RoutineTask(SdkHelpers.appContext) {
            @Override
            public void execute() {
                listener.onErrorCode(errorCode);
            }
        });
    }

    @Override
    public void onStart() {
        executor.execute(new StartEvent(this, SdkHelpers.appContext));
    }

    @Override
    public void onEventTriggered(final ScheduleEvent event, final String routineName) {
        executor.execute(new RoutineTask(SdkHelpers.appContext) {
            @Override
            public void execute() {
                listener.onEventTriggered(event, routineName);
            }
        });
    }

    @Override
    public void onRoutineChanged(String name) {
        executor.execute(new RoutineChangedEvent(this, SdkHelpers.appContext, name));
    }

    @Override
    public void onStop() {
        executor.execute(new StopEvent(this, SdkHelpers.appContext));
    }

    @Override
    public void onRoutineReady(final Routine routine) {
        executor.execute(new RoutineReadyEvent(this, SdkHelpers.appContext, routine));
    }

    @Override
    public void onFinish() {
        executor.execute(new FinishEvent(this, SdkHelpers.appContext));
    }
}

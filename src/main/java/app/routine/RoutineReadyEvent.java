package app.routine;

import android.content.Context;

/**
 * Hands the ready routine to the wrapped listener's onRoutineReady when the pool runs this task,
 * after the speed-test check.
 */
public class RoutineReadyEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;
    public final Routine routine;

    public RoutineReadyEvent(RoutineListenerProxy proxy, Context context, Routine routine) {
        super(context);
        this.proxy = proxy;
        this.routine = routine;
    }

    @Override
    public void execute() {
        proxy.listener.onRoutineReady(routine);
    }
}

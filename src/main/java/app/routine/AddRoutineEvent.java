package app.routine;

import android.content.Context;

/**
 * Hands the added routine to the wrapped listener's onAddRoutine when the pool runs this task,
 * after the config-refresh check.
 */
public class AddRoutineEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;
    public final Routine routine;

    public AddRoutineEvent(RoutineListenerProxy proxy, Context context, Routine routine) {
        super(context);
        this.proxy = proxy;
        this.routine = routine;
    }

    @Override
    public void execute() {
        proxy.listener.onAddRoutine(routine);
    }
}

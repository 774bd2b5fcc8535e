package app.routine;

import android.content.Context;

/**
 * Passes the changed routine's name to the wrapped listener's onRoutineChanged, after the base
 * run's speed-test check.
 */
public class RoutineChangedEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;
    public final String routineName;

    public RoutineChangedEvent(RoutineListenerProxy proxy, Context context, String routineName) {
        super(context);
        this.proxy = proxy;
        this.routineName = routineName;
    }

    @Override
    public void execute() {
        proxy.listener.onRoutineChanged(routineName);
    }
}

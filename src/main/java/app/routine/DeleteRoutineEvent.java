package app.routine;

import android.content.Context;

/**
 * Passes the deleted routine's name to the wrapped listener's onDeleteRoutine, after the base
 * run's config-refresh check.
 */
public class DeleteRoutineEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;
    public final String routineName;

    public DeleteRoutineEvent(RoutineListenerProxy proxy, Context context, String routineName) {
        super(context);
        this.proxy = proxy;
        this.routineName = routineName;
    }

    @Override
    public void execute() {
        proxy.listener.onDeleteRoutine(routineName);
    }
}

package app.routine;

import android.content.Context;

import java.util.List;

/**
 * The raw List goes to onDeleteRoutines(List<String>) unchecked, so a non-String element fails only
 * inside the listener.
 */
public class DeleteRoutinesEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;
    public final List routineNames;

    public DeleteRoutinesEvent(RoutineListenerProxy proxy, Context context, List routineNames) {
        super(context);
        this.proxy = proxy;
        this.routineNames = routineNames;
    }

    @Override
    public void execute() {
        proxy.listener.onDeleteRoutines(routineNames);
    }
}

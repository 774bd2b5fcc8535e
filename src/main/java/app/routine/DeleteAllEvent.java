package app.routine;

import android.content.Context;

/**
 * Calls onDeleteAll on the proxy's wrapped listener, after the base config-refresh check.
 */
public class DeleteAllEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public DeleteAllEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onDeleteAll();
    }
}

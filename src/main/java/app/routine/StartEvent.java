package app.routine;

import android.content.Context;

/**
 * Calls onStart on the proxy's wrapped listener, after the base speed-test check.
 */
public class StartEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public StartEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onStart();
    }
}

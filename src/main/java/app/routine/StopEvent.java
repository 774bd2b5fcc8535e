package app.routine;

import android.content.Context;

/**
 * Calls onStop on the proxy's wrapped listener, after the base speed-test check.
 */
public class StopEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public StopEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onStop();
    }
}

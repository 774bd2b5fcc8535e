package app.routine;

import android.content.Context;

/**
 * Calls onFinish on the proxy's wrapped listener, after the base speed-test check.
 */
public class FinishEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public FinishEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onFinish();
    }
}

package app.routine;

import android.content.Context;

/**
 * Calls onCancelAllAlarms on the proxy's wrapped listener, after the base config-refresh check.
 */
public class CancelAllAlarmsEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public CancelAllAlarmsEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onCancelAllAlarms();
    }
}

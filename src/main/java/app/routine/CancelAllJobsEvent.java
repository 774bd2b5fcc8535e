package app.routine;

import android.content.Context;

/**
 * Calls onCancelAllJobs on the proxy's wrapped listener, after the base config-refresh check.
 */
public class CancelAllJobsEvent extends RoutineTask {
    public final RoutineListenerProxy proxy;

    public CancelAllJobsEvent(RoutineListenerProxy proxy, Context context) {
        super(context);
        this.proxy = proxy;
    }

    @Override
    public void execute() {
        proxy.listener.onCancelAllJobs();
    }
}

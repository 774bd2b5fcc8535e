package app.measurement.scheduling;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerCancelTask extends TimerTask {

    public final Timer timer;

    public TimerCancelTask(final Timer timer) {
        super();
        this.timer = timer;
    }

    @Override
    public void run() {
        /*Reset the last check time and stop the timer*/
        RandomOffsetScheduler.lastCheckTime = 0;
        // Stops every future task on this timer; the running task still completes.
        timer.cancel();
    }
}

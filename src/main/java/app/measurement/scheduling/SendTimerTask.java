package app.measurement.scheduling;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Standard-sending twin of TimerCancelTask: once the send has started, the gate's times are
 * dropped so the next check reloads them from the sending table.
 */
public final class SendTimerTask extends TimerTask {

    public final ScheduleGate gate;
    public final Timer timer;

    public SendTimerTask(final ScheduleGate gate, final Timer timer) {
        super();
        this.gate = gate;
        this.timer = timer;
    }

    @Override
    public void run() {
        /*Reset the check and send times and stop the timer*/
        synchronized (gate) {
            ScheduleGate.lastCheckTime = 0;
            ScheduleGate.lastSendTime = 0;
        }
        timer.cancel();
    }
}

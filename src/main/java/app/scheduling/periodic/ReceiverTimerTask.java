package app.scheduling.periodic;

import android.content.Intent;

import app.helpers.SdkHelpers;

import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import java.util.TimerTask;

/**
 * A task that when run will call the {@link BroadcastReceiver#onReceive(Context, Intent)} method for a particular
 * intent and receiver on a timer.
 *
 */

public class ReceiverTimerTask extends TimerTask {

    public final PeriodicReceiver receiver;

    public final Intent intent;

    public ReceiverTimerTask(final PeriodicReceiver receiver, final Intent intent) {
        super();
        this.receiver = receiver;
        this.intent = intent;
    }

    /**
     * Calls onReceive directly on the Timer's background thread with the app context, not through
     * a broadcast, so the receiver runs off the main thread.
     */
    @Override
    public void run() {
        receiver.onReceive(SdkHelpers.appContext, intent);
    }
}

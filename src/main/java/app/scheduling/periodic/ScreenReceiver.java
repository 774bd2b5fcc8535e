package app.scheduling.periodic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SCREEN_ON while periodic job tasks run; wakes them through the monitor.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public final ScreenStateMonitor monitor;

    public ScreenReceiver(ScreenStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.onScreenChanged(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
    }
}

/*
 * Passes each screen-change callback on to every registered listener. It also holds the
 * PowerManager, context and receiver that PeriodicJobTask uses. The listener list doubles as the
 * lock for registering and unregistering the receiver.
 */
package app.scheduling.periodic;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class ScreenStateMonitor implements ScreenListener
{
    public ScreenReceiver screenReceiver;

    public PowerManager powerManager;

    public Context context;

    public final List<ScreenListener> listeners = new ArrayList<>();

    public ScreenStateMonitor(final Context context) {

        this.context = context;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onScreenChanged(boolean turnedOn) {
        // Holding the list lock during dispatch means listeners cannot be added or removed while
        // the loop iterates.
        synchronized (listeners) {
            for (final ScreenListener listener : listeners)
            {
                listener.onScreenChanged(turnedOn);
            }
        }
    }

}

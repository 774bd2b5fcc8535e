package app.device.sensor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides default implementations for {@link FinishNotifier}.
 */
public abstract class FinishListenerHub implements FinishNotifier {
    /**
     * Copy-on-write so notifyFinish can iterate while listeners add or remove themselves. Each
     * loop sees a snapshot, and changes made during it take effect on the next call.
     */
    public final CopyOnWriteArrayList<FinishListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Add a new listener to this notifier (no-op if listener is null or already present).
     *
     * @param listener The listener to add.
     * @see #removeOnFinishListener(FinishListener)
     */
    @Override
    public void addOnFinishListener(FinishListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are skipped, so each listener runs at most once per notifyFinish.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Notify all listeners that this notifier's operation is done.
     */
    public void notifyFinish() {

        // A listener that throws stops the loop, and the listeners after it are not called.
        for (final FinishListener listener : listeners) {
            listener.onFinish();
        }
    }

    /**
     * Remove a listener from this notifier (no-op if listener was not present).
     *
     * @param listener the listener to be removed
     * @see #addOnFinishListener(FinishListener)
     */
    @Override
    public void removeOnFinishListener(FinishListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}

package app.device.sensor;

/**
 * Called by a {@link FinishNotifier} when its task is done.
 */
public interface FinishListener {
    void onFinish();
}

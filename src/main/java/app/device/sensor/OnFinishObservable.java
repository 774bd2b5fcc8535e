package app.device.sensor;

/**
 * Lets callers be notified when a task finishes. VideoTask's listeners remove themselves from
 * inside onFinish.
 */
public interface OnFinishObservable {
    void addOnFinishListener(OnFinishListener listener);

    void removeOnFinishListener(OnFinishListener listener);
}

/*
 * Lets callers register or remove FinishListeners that are told when a task finishes.
 */
package app.device.sensor;

public interface FinishNotifier {
    void addOnFinishListener(FinishListener listener);

    void removeOnFinishListener(FinishListener listener);
}

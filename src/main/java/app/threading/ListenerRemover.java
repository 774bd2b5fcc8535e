/*
 * Finish listener bound to one measurement that, when notified, unregisters itself from that
 * measurement, so it reacts to a single finish.
 */
package app.threading;

import app.device.sensor.FinishListener;
import app.device.sensor.FinishNotifier;
import app.device.sensor.measurement.Measurement;

public class ListenerRemover implements FinishListener {
    public final Measurement target;

    public ListenerRemover(final PerformTask task, Measurement target) {
        this.target = target;
    }

    @Override
    public void onFinish() {
        ((FinishNotifier) this.target).removeOnFinishListener(this);
    }
}

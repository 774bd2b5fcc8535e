/*
 * Runs one AnalyticsEvent: it registers a ListenerRemover on the event's measurement before
 * calling perform, so the listener is in place when the measurement finishes.
 */
package app.threading;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishNotifier;

public class PerformTask implements Runnable {
    public final AnalyticsEvent request;

    public PerformTask(AnalyticsEvent request) {
        this.request = request;
    }

    @Override
    public void run() {
        ListenerRemover finishListener = new ListenerRemover(this, request.measurement);
        ((FinishNotifier) request.measurement).addOnFinishListener(finishListener);
        request.measurement.perform(request);
    }
}

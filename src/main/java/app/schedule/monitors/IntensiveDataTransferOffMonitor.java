package app.schedule.monitors;

import app.schedule.EventMonitor;

/**
 * Turns the INTENSIVE_DATA_TRANSFER_OFF event on or off. The broadcast itself reaches the
 * manifest's IntensiveDataTransferReceiver, which sends the event while this is monitoring.
 */
public class IntensiveDataTransferOffMonitor implements EventMonitor {

    public static final class Holder {
        public static final IntensiveDataTransferOffMonitor INSTANCE = new IntensiveDataTransferOffMonitor();
    }

    public volatile boolean monitoring;

    @Override
    public void startMonitoring() {
        monitoring = true;
    }

    @Override
    public void stopMonitoring() {
        monitoring = false;
    }
}

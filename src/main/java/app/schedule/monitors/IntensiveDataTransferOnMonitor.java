package app.schedule.monitors;

import app.schedule.EventMonitor;

/**
 * Turns the INTENSIVE_DATA_TRANSFER_ON event on or off. The broadcast itself reaches the
 * manifest's IntensiveDataTransferReceiver, which sends the event while this is monitoring.
 */
public class IntensiveDataTransferOnMonitor implements EventMonitor {

    public static final class Holder {
        public static final IntensiveDataTransferOnMonitor INSTANCE = new IntensiveDataTransferOnMonitor();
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

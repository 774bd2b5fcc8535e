package app.location;

import app.device.sensor.state.FusedLocationProvider;

/**
 * Picks the location source from remote config and registers the tracker with it. It runs on the
 * executor started by UiUpdateInterface.
 */
public class LocationStartTask implements Runnable {
    private final LocationTracker tracker;

    public LocationStartTask(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Registration happens with either source and on every run.
        FusedLocationProvider.source().register(tracker);
    }
}

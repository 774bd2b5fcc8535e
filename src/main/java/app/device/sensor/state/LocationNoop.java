package app.device.sensor.state;

/**
 * The location source used when the fused provider is turned off in the remote config: it has no
 * fix and keeps no listeners.
 */
public class LocationNoop implements MeasurementSource {

    public static final class Holder {
        public static final LocationNoop instance = new LocationNoop();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public TimeFixedLocation getResult() {
        return null;
    }

    @Override
    public void register(ResultListener listener) {
    }

    @Override
    public void unregister(ResultListener listener) {
    }
}

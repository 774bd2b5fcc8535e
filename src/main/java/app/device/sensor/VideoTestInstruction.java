package app.device.sensor;

import app.sdk.config.VideoTestConfig;

public class VideoTestInstruction extends AnalyticsEvent {

    public VideoTestConfig videoTestConfig;
    public int[] bufferStrategy;

    public VideoTestInstruction(AnalyticsEvent request) {
        super(request);
    }

    /**
     * The name is taken from the source, so source must be non-null. bufferStrategy starts unset.
     */
    public VideoTestInstruction(final MeasurementType type,
            final boolean storeResults, final VideoTestConfig source) {
        super(source.name, type, storeResults);
        videoTestConfig = source;

        bufferStrategy = null;
    }
}

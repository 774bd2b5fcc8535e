package app.device.sensor;

import app.sdk.config.VideoTestConfig;

public class CellMeasurementInstruction extends AnalyticsEvent {

    public VideoTestConfig videoTestConfig;
    public int[] bufferStrategy;

    public CellMeasurementInstruction(AnalyticsEvent request) {
        super(request);
    }

    /**
     * The name is taken from the source, so source must be non-null. bufferStrategy starts unset.
     */
    public CellMeasurementInstruction(final MeasurementType type,
            final boolean storeResults, final VideoTestConfig source) {
        super(source.name, type, storeResults);
        videoTestConfig = source;

        bufferStrategy = null;
    }
}

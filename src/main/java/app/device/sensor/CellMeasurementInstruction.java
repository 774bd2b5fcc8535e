package app.device.sensor;

import app.device.measure.TimedTask;
import app.sdk.source.CellInfoSource;

public class CellMeasurementInstruction extends AnalyticsEvent {

    public CellInfoSource cellInfo;
    public int[] cellIds;

    public CellMeasurementInstruction(AnalyticsEvent request) {
        super(request);
    }

    /**
     * The name is taken from the source, so source must be non-null. cellIds start unset.
     */
    public CellMeasurementInstruction(final TimedTask timedTask,
            final boolean storeResults, final CellInfoSource source) {
        super(source.name, timedTask, storeResults);
        cellInfo = source;

        cellIds = null;
    }
}

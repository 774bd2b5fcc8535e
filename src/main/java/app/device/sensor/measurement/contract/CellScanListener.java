package app.device.sensor.measurement.contract;

import java.util.List;

import app.sdk.data.result.MeasurementOutput;

/**
 * Receives the cells of each cell scan, one record per cell.
 */
public interface CellScanListener {
    void onCellScan(List<MeasurementOutput> cells);
}

/*
 * Turns one CellInfo from a scan into a cell_scan row. The constructor captures every value at
 * once: the time and name from the event, plus the registration flag and a CellDescription built
 * from the cell. fillContentValues then writes the six CellScanField columns. It takes the cell
 * type from the description's JSON and stores the whole JSON as CELL_INFO.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.telephony.CellInfo;

import app.device.sensor.AnalyticsEvent;
import app.helpers.SdkHelpers;
import app.sdk.ProcessEnvironment;
import app.sdk.data.CellDescription;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * One cell of a cell scan, as one cell_scan row. The cell itself is stored as the JSON that
 * CELLS_INFO uses for the serving cells.
 */
public class CellInfoRecord implements MeasurementOutput {

    public enum CellScanField implements ColumnSpec {
        TIME(3000000, Long.class),
        NAME(3000000, String.class),
        NETWORK_ID(3000000, String.class),
        CELL_TYPE(3000000, String.class),
        IS_REGISTERED(3000000, Boolean.class),
        CELL_INFO(3000000, String.class);

        public final Class type;
        public final int version;

        CellScanField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    public final long time;
    public final String name;
    public final String networkId;
    public final boolean registered;
    public final CellDescription cell;

    /**
     * The time is the event's, as TimeScan takes it, or now when the event has none.
     */
    public CellInfoRecord(AnalyticsEvent event, CellInfo cellInfo, String networkId) {
        // A null event and a time of 0 or less both count as having no time. For example, time 0
        // is replaced by the current clock.
        this.time = event != null && event.time > 0 ? event.time : System.currentTimeMillis();
        this.name = event != null ? event.name : null;
        this.networkId = networkId;
        // cellInfo, unlike event, must not be null, because it is dereferenced here.
        this.registered = cellInfo.isRegistered();
        this.cell = CellDescription.of(cellInfo, ProcessEnvironment.getInstance());
    }

    @Override
    public ResultStatus getStatus() {
        // Always EMPTY: a scanned cell sets no event status.
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        SdkHelpers.putContentValue(values, CellScanField.TIME.getName(), time);
        SdkHelpers.putContentValue(values, CellScanField.NAME.getName(), name);
        SdkHelpers.putContentValue(values, CellScanField.NETWORK_ID.getName(), networkId);
        // If the JSON has no type, optString yields an empty string rather than null. A null
        // description gives null for both cell columns.
        SdkHelpers.putContentValue(values, CellScanField.CELL_TYPE.getName(), cell != null ? cell.json.optString("type") : null);
        SdkHelpers.putContentValue(values, CellScanField.IS_REGISTERED.getName(), registered);
        SdkHelpers.putContentValue(values, CellScanField.CELL_INFO.getName(), cell != null ? cell.json.toString() : null);
        return values;
    }
}

/*
 * A MeasurementOutput that writes one SIM's displayed network type, override network type and
 * update time as three columns. The static byManager map lets a monitor keep one holder per
 * TelephonyManager, which measurements then return as their per-SIM results.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.os.Build;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * The network type the status bar shows (TelephonyDisplayInfo, API 30) for one SIM, as
 * DisplayInfoMonitor last got it from that SIM, and when.
 */
public class DisplayInfoHolder implements MeasurementOutput {
    /**
     * Static, so the monitor and every measurement share it: one entry per TelephonyManager.
     */
    public static final Map<TelephonyManager, MeasurementOutput> byManager = new HashMap<>();

    /**
     * Null until something stores a display info; all three columns are then written as null.
     */
    public TelephonyDisplayInfo telephonyDisplayInfo;
    /**
     * Written to the update-time column only when the display info is known, so an unset 0 never
     * reaches the row.
     */
    public long updateTime;

    public enum DisplayInfoField implements ColumnSpec {
        DISPLAY_NETWORK_TYPE_INT(3000000, Integer.class),
        DISPLAY_OVERRIDE_NETWORK_TYPE_INT(3000000, Integer.class),
        DISPLAY_NETWORK_TYPE_UPDATE_TIME(3000000, Long.class);

        public final Class type;
        public final int version;

        DisplayInfoField(int version, Class type) {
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

    @Override
    public ResultStatus getStatus() {
        // EMPTY whether or not a display info is held.
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        TelephonyDisplayInfo info = telephonyDisplayInfo;
        // Guards against both a missing info and an API level below 30 (R), where
        // TelephonyDisplayInfo's getters do not exist. Either way all three columns are null, so
        // every holder writes the same three keys.
        boolean known = info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        SdkHelpers.putContentValue(values, DisplayInfoField.DISPLAY_NETWORK_TYPE_INT.getName(), known ? info.getNetworkType() : null);
        SdkHelpers.putContentValue(values, DisplayInfoField.DISPLAY_OVERRIDE_NETWORK_TYPE_INT.getName(), known ? info.getOverrideNetworkType() : null);
        // updateTime is boxed to a Long only on the known branch; otherwise the column gets null
        // rather than the default 0.
        SdkHelpers.putContentValue(values, DisplayInfoField.DISPLAY_NETWORK_TYPE_UPDATE_TIME.getName(), known ? updateTime : null);
        return values;
    }
}

/*
 * Reads the global airplane-mode setting each time perform is called and turns it into a result
 * with one column. perform builds a fresh AirplaneModeResult and stores it in result only once it
 * is filled. retrieveResult notifies finish listeners and returns the reading from the last
 * perform, or null before the first call. The enum gives the column its name, type and version for
 * the schema. fillContentValues walks every enum constant, so the single column is always written.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.provider.Settings;

import java.util.EnumMap;
import java.util.Map;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Reads whether airplane mode is on, from the global setting.
 */
public class AirplaneModeMeasurement extends FinishListenerHub implements Instruction {
    public AirplaneModeResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        AirplaneModeResult result = new AirplaneModeResult();
        // The setting is 0 when airplane mode is off, and a missing setting also falls back to 0,
        // so 0 gives false and any nonzero value gives true.
        result.values.put(AirplaneModeField.AIRPLANE_MODE,
                Settings.Global.getInt(SdkHelpers.appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    public enum AirplaneModeField implements ColumnSpec {
        AIRPLANE_MODE(3000000, Boolean.class);

        public final Class type;
        public final int version;

        AirplaneModeField(int version, Class type) {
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

    public static class AirplaneModeResult implements MeasurementOutput {
        public final Map<AirplaneModeField, Object> values = new EnumMap<>(AirplaneModeField.class);

        @Override
        public ResultStatus getStatus() {
            // Always EMPTY: this reading only fills a column and never sets an event status.
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            for (AirplaneModeField field : AirplaneModeField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

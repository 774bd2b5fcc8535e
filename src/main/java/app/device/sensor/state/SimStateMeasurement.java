/*
 * perform fills a new SimStateResult with two integer columns and stores it. retrieveResult
 * notifies the finish listeners and returns that result, which is null before the first perform.
 * The result's status is always EMPTY, and its content is only in the columns that
 * fillContentValues writes.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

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
 * Reads the state of the default SIM (TelephonyManager.SIM_STATE_*) and how many SIM slots the
 * phone has.
 */
public class SimStateMeasurement extends FinishListenerHub implements Instruction {
    public SimStateResult result;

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
        // The result is built locally and stored only once filled, replacing any earlier run's
        // result.
        SimStateResult result = new SimStateResult();
        TelephonyManager tm = (TelephonyManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service both keys stay absent, and both columns are written as null.
        if (tm != null) {
            result.values.put(SimStateField.SIM_STATE, tm.getSimState());
            // From API 30 getSupportedModemCount is used and getPhoneCount otherwise. A dual-SIM
            // phone, for example, gives 2.
            result.values.put(SimStateField.SIM_SLOT_COUNT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? tm.getSupportedModemCount() : tm.getPhoneCount());
        }
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    public enum SimStateField implements ColumnSpec {
        SIM_STATE(3000000, Integer.class),
        SIM_SLOT_COUNT(3000000, Integer.class);

        public final Class type;
        public final int version;

        SimStateField(int version, Class type) {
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

    public static class SimStateResult implements MeasurementOutput {
        /**
         * A key that perform did not set reads as null in fillContentValues.
         */
        public final Map<SimStateField, Object> values = new EnumMap<>(SimStateField.class);

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            // The loop covers every declared field, so both columns appear even when the map is
            // empty.
            for (SimStateField field : SimStateField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

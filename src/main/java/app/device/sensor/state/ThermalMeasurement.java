/*
 * perform puts the current thermal status into a fresh ThermalResult and stores it. retrieveResult
 * notifies the finish listeners and returns that result, which is null before the first perform.
 * Below API 29, or without a PowerManager, the result is still stored, with THERMAL_STATUS absent
 * and written as null. Its status is always EMPTY.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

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
 * Reads the thermal status of the device from PowerManager (API 29).
 */
public class ThermalMeasurement extends FinishListenerHub implements Instruction {
    public ThermalResult result;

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
        ThermalResult result = new ThermalResult();
        PowerManager powerManager = (PowerManager) SdkHelpers.appContext.getSystemService(Context.POWER_SERVICE);
        // getCurrentThermalStatus exists from API 29. The null check covers a missing power
        // service.
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The int is one of PowerManager's THERMAL_STATUS constants, boxed to Integer to match
            // the column type.
            result.values.put(ThermalField.THERMAL_STATUS, powerManager.getCurrentThermalStatus());
        }
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    public enum ThermalField implements ColumnSpec {
        THERMAL_STATUS(3000000, Integer.class);

        public final Class type;
        public final int version;

        ThermalField(int version, Class type) {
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

    public static class ThermalResult implements MeasurementOutput {
        /**
         * Holds at most the one THERMAL_STATUS entry. A missing entry reads as null.
         */
        public final Map<ThermalField, Object> values = new EnumMap<>(ThermalField.class);

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            // Every field is written, even one without a value, so the column is present in each
            // row.
            for (ThermalField field : ThermalField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

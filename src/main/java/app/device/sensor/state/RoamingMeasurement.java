/*
 * Each perform builds a fresh RoamingResult holding one Boolean column and stores it in the result
 * field. retrieveResult notifies the finish listeners before returning that object, and it returns
 * null if perform has not run yet. The result's status is always EMPTY. Its only content is the
 * DATA_ROAMING_ENABLED column that fillContentValues writes.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.EnumMap;
import java.util.Map;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Reads whether data roaming is allowed for the default SIM: TelephonyManager from API 29 with
 * phone state permission, the global setting otherwise.
 */
public class RoamingMeasurement extends FinishListenerHub implements Instruction {
    public RoamingResult result;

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
        // The result is built locally and put in the field only after its value is set, replacing
        // the result of any earlier run.
        RoamingResult result = new RoamingResult();
        result.values.put(RoamingField.DATA_ROAMING_ENABLED, readDataRoaming());
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    /**
     * NewApi is suppressed because the SDK_INT check guards the call. MissingPermission is
     * suppressed because hasPhoneState is checked first and a SecurityException is still caught.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public final Boolean readDataRoaming() {
        TelephonyManager tm = (TelephonyManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // All three conditions must hold. A null manager, an API level below 29 or no phone state
        // permission goes straight to the global setting.
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionsChecker.Holder.instance.hasPhoneState()) {
            try {
                // A SecurityException thrown here is swallowed, and the method falls back to the
                // global setting below.
                return tm.isDataRoamingEnabled();
            } catch (SecurityException ignored) {
            }
        }
        // A missing setting reads as 0, giving false, and any nonzero value, such as 1, gives
        // true. Neither path returns null, so the column always holds a Boolean.
        return Settings.Global.getInt(SdkHelpers.appContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
    }

    public enum RoamingField implements ColumnSpec {
        DATA_ROAMING_ENABLED(3000000, Boolean.class);

        public final Class type;
        public final int version;

        RoamingField(int version, Class type) {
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

    public static class RoamingResult implements MeasurementOutput {
        /**
         * Keyed by field. A field without an entry reads as null and is passed to putContentValue
         * as null.
         */
        public final Map<RoamingField, Object> values = new EnumMap<>(RoamingField.class);

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            // The loop runs over every declared field rather than the map's entries, so each
            // column is written even when it has no value.
            for (RoamingField field : RoamingField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

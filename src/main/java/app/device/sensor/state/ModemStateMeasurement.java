/*
 * An instruction whose perform builds a new ModemStateResult, fills it from the system
 * TelephonyManager and then publishes it; retrieveResult notifies the finish listeners and returns
 * it. Voice and SMS capability are read at any API level, while multi-SIM support needs API 29 and
 * phone-state permission. ModemStateResult writes all three ModemField columns, with null for any
 * column that was not read.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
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
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Reads what the modem of the default SIM can do, from TelephonyManager: voice, SMS and several
 * SIMs at once.
 */
public class ModemStateMeasurement extends FinishListenerHub implements Instruction {
    /**
     * Null before the first perform; each perform replaces it with a fully filled object.
     */
    public ModemStateResult result;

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
        ModemStateResult result = new ModemStateResult();
        TelephonyManager tm = (TelephonyManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the published result is empty and all three columns are
        // null.
        if (tm != null) {
            readModem(tm, result);
        }
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void readModem(TelephonyManager tm, ModemStateResult result) {
        // No permission check is made for these two; they are read whenever the manager exists.
        result.values.put(ModemField.MODEM_VOICE_CAPABLE, tm.isVoiceCapable());
        result.values.put(ModemField.MODEM_SMS_CAPABLE, tm.isSmsCapable());
        // Q is API 29, where isMultiSimSupported first exists. Without phone-state permission this
        // column stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionsChecker.Holder.instance.hasPhoneState()) {
            try {
                // isMultiSimSupported returns an int code rather than a boolean, which is why this
                // column's type is Integer.
                result.values.put(ModemField.MODEM_MULTI_SIM_SUPPORTED, tm.isMultiSimSupported());
            } catch (SecurityException ignored) {
            }
        }
    }

    public enum ModemField implements ColumnSpec {
        MODEM_VOICE_CAPABLE(3000000, Boolean.class),
        MODEM_SMS_CAPABLE(3000000, Boolean.class),
        MODEM_MULTI_SIM_SUPPORTED(3000000, Integer.class);

        public final Class type;
        public final int version;

        ModemField(int version, Class type) {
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

    public static class ModemStateResult implements MeasurementOutput {
        /**
         * Keyed by ModemField; a key that was never put, such as multi-SIM below API 29, reads as
         * null.
         */
        public final Map<ModemField, Object> values = new EnumMap<>(ModemField.class);

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            // Every ModemField is written, a missing one as null, so each row has the same three
            // keys.
            for (ModemField field : ModemField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

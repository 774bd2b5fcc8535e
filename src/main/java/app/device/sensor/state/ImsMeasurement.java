/*
 * An instruction that builds a fresh ImsResult on each perform. It fills the result from the
 * default subscription's MmTel settings only on API 30 or later with phone-state permission;
 * otherwise every column stays null. retrieveResult notifies the finish listeners and returns the
 * last built result. ImsResult then writes all three ImsField columns in enum order.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.ims.ImsManager;
import android.telephony.ims.ImsMmTelManager;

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
 * Reads the IMS settings of the default subscription from ImsMmTelManager (API 30): advanced
 * calling (VoLTE), video calling and Wi-Fi calling. Each column is null where the platform
 * refuses the read.
 */
public class ImsMeasurement extends FinishListenerHub implements Instruction {
    /**
     * Null until the first perform, so retrieveResult returns null if perform never ran. Each
     * perform replaces it rather than updating it.
     */
    public ImsResult result;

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
        // Filled as a local and assigned to the field only after readIms returns, so the field
        // never points at a result still being filled.
        ImsResult result = new ImsResult();
        // The API check also keeps the calls suppressed as NewApi in readIms from running below
        // API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PermissionsChecker.Holder.instance.hasPhoneState()) {
            readIms(result);
        }
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void readIms(ImsResult result) {
        ImsManager imsManager = (ImsManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_IMS_SERVICE);
        int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
        // With no IMS service, or when there is no valid default subscription, nothing is put and
        // all three columns end up null.
        if (imsManager == null || !SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            return;
        }
        try {
            ImsMmTelManager mmTel = imsManager.getImsMmTelManager(subscriptionId);
            // Puts run one at a time, so an exception midway keeps what was already read. For
            // example, if isVtSettingEnabled throws, only IMS_ADVANCED_CALLING_ENABLED has a value
            // and the other two stay null.
            result.values.put(ImsField.IMS_ADVANCED_CALLING_ENABLED, mmTel.isAdvancedCallingSettingEnabled());
            result.values.put(ImsField.IMS_VT_ENABLED, mmTel.isVtSettingEnabled());
            result.values.put(ImsField.IMS_VOWIFI_ENABLED, mmTel.isVoWiFiSettingEnabled());
        } catch (RuntimeException e) {
            // SecurityException without the precise phone state, IllegalArgumentException for a
            // subscription that went away: the columns not read stay null.
        }
    }

    public enum ImsField implements ColumnSpec {
        IMS_ADVANCED_CALLING_ENABLED(3000000, Boolean.class),
        IMS_VT_ENABLED(3000000, Boolean.class),
        IMS_VOWIFI_ENABLED(3000000, Boolean.class);

        public final Class type;
        public final int version;

        ImsField(int version, Class type) {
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

    public static class ImsResult implements MeasurementOutput {
        /**
         * Keyed by ImsField; a key that was never put reads as null.
         */
        public final Map<ImsField, Object> values = new EnumMap<>(ImsField.class);

        @Override
        public ResultStatus getStatus() {
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            // Every ImsField is written, a missing one as null, so each row carries the same three
            // keys.
            for (ImsField field : ImsField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

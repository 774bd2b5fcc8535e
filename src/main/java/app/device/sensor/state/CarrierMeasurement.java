/*
 * For each telephony manager the provider returns, reads which active subscription that SIM holds
 * and what SubscriptionManager reports about it. perform clears resultsByManager and builds one
 * CarrierResult per manager, keyed by that manager; the result field ends up holding the one built
 * last. getTelephonyResults returns the whole map and retrieveResult the single result, and both
 * notify finish listeners. readSubscriptions fills the columns. fillContentValues writes every
 * SubscriptionField and passes null for those not filled.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.measure.TelephonyAware;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;
import app.sdk.telephony.SimSubscription;
import app.sdk.telephony.TelephonyProvider;
import app.telemetry.TelephonyProviderHolder;

/**
 * Reads the subscription of each SIM from SubscriptionManager: its carrier, names, slot and
 * roles. Needs phone state permission; without it every column is null.
 */
public class CarrierMeasurement extends FinishListenerHub implements Instruction, TelephonyAware {
    /**
     * The result of the SIM read last.
     */
    public CarrierResult result;
    /**
     * Rebuilt on every perform, so it holds only the managers from the latest run.
     * getTelephonyResults hands out this same map object.
     */
    public final Map<TelephonyManager, MeasurementOutput> resultsByManager = new HashMap<>();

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
        SubscriptionManager subscriptionManager = (SubscriptionManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyProvider provider = TelephonyProviderHolder.telephonyProvider;
        // Cleared first so that managers the provider no longer returns leave no results from an
        // earlier run.
        resultsByManager.clear();
        // Each SIM's manager gets its own subscription; a manager that matches none, the default.
        for (TelephonyManager tm : provider.getTelephonyManagers(SdkHelpers.appContext)) {
            CarrierResult result = new CarrierResult();
            // Without the service or the permission, the result is still put in the map, just with
            // no columns set.
            if (subscriptionManager != null && PermissionsChecker.Holder.instance.hasPhoneState()) {
                SimSubscription sim = provider.findSubscription(SdkHelpers.appContext, tm);
                readSubscriptions(subscriptionManager, result, sim == null ? SubscriptionManager.getDefaultSubscriptionId() : sim.subscriptionId);
            }
            resultsByManager.put(tm, result);
            // Overwritten for each manager, so after the loop this is the last manager's result.
            // If the provider returns no managers, it keeps the value from the previous run.
            this.result = result;
        }
    }

    @Override
    public Map<TelephonyManager, MeasurementOutput> getTelephonyResults() {
        notifyFinish();
        return resultsByManager;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void readSubscriptions(SubscriptionManager subscriptionManager, CarrierResult result, int subscriptionId) {
        List<SubscriptionInfo> subscriptions;
        try {
            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            // A SecurityException leaves every column of this result unset, including the active
            // count.
            return;
        }
        int defaultId = SubscriptionManager.getDefaultSubscriptionId();
        int dataId = SubscriptionManager.getDefaultDataSubscriptionId();
        // The count and the data subscription id are set before the empty check, so a device with
        // no active SIM still reports a count of 0 and the data id.
        result.values.put(SubscriptionField.SB_ACTIVE_COUNT, subscriptions == null ? 0 : subscriptions.size());
        result.values.put(SubscriptionField.SB_ACTIVE_DATA_ID, dataId);
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        // The given subscription, or the first one when none has its id.
        SubscriptionInfo info = subscriptions.get(0);
        // If no entry has the requested id, info stays the first entry. An id that isn't active
        // therefore still yields the columns of the first active subscription.
        for (SubscriptionInfo subscription : subscriptions) {
            if (subscription.getSubscriptionId() == subscriptionId) {
                info = subscription;
            }
        }
        int id = info.getSubscriptionId();
        result.values.put(SubscriptionField.SB_ID, id);
        result.values.put(SubscriptionField.SB_CARRIER_NAME, info.getCarrierName() == null ? null : info.getCarrierName().toString());
        result.values.put(SubscriptionField.SB_DISPLAY_NAME, info.getDisplayName() == null ? null : info.getDisplayName().toString());
        result.values.put(SubscriptionField.SB_DATA_ROAMING, info.getDataRoaming());
        result.values.put(SubscriptionField.SB_SLOT_INDEX, info.getSimSlotIndex());
        // Each role flag compares the chosen subscription with the system default for that role.
        // For example, with id 2 and default data id 2, SB_IS_DATA_SIM is true, and the other
        // flags follow their own defaults.
        result.values.put(SubscriptionField.SB_IS_DEFAULT_SIM, id == defaultId);
        result.values.put(SubscriptionField.SB_IS_DATA_SIM, id == dataId);
        result.values.put(SubscriptionField.SB_IS_SMS_SIM, id == SubscriptionManager.getDefaultSmsSubscriptionId());
        result.values.put(SubscriptionField.SB_IS_VOICE_SIM, id == SubscriptionManager.getDefaultVoiceSubscriptionId());
        // Columns read from newer APIs are set only on those versions and stay null on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The network id is the MCC and MNC strings joined; for example, 001 and 01 give
            // 00101. Without an MCC it stays null.
            result.values.put(SubscriptionField.SB_NETWORK_ID, info.getMccString() == null ? null : info.getMccString() + info.getMncString());
            result.values.put(SubscriptionField.SB_CARD_ID, info.getCardId());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result.values.put(SubscriptionField.SB_IS_EMBEDDED, info.isEmbedded());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // String.valueOf stores the list in its toString form, for example [00101, 00102].
            result.values.put(SubscriptionField.SB_MCCMNC_LIST, String.valueOf(info.getEhplmns()));
        }
    }

    public enum SubscriptionField implements ColumnSpec {
        SB_ACTIVE_COUNT(3000000, Integer.class),
        SB_CARRIER_NAME(3000000, String.class),
        SB_DATA_ROAMING(3000000, Integer.class),
        SB_DISPLAY_NAME(3000000, String.class),
        SB_ID(3000000, Integer.class),
        SB_IS_DATA_SIM(3000000, Boolean.class),
        SB_IS_DEFAULT_SIM(3000000, Boolean.class),
        SB_IS_SMS_SIM(3000000, Boolean.class),
        SB_IS_VOICE_SIM(3000000, Boolean.class),
        SB_MCCMNC_LIST(3000000, String.class),
        SB_NETWORK_ID(3000000, String.class),
        SB_SLOT_INDEX(3000000, Integer.class),
        SB_CARD_ID(3000000, Integer.class),
        SB_IS_EMBEDDED(3000000, Boolean.class),
        SB_ACTIVE_DATA_ID(3000000, Integer.class);

        public final Class type;
        public final int version;

        SubscriptionField(int version, Class type) {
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

    public static class CarrierResult implements MeasurementOutput {
        public final Map<SubscriptionField, Object> values = new EnumMap<>(SubscriptionField.class);

        @Override
        public ResultStatus getStatus() {
            // Always EMPTY: subscription data only fills columns.
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            for (SubscriptionField field : SubscriptionField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

/*
 * Single-SIM telephony provider that caches the system TelephonyManager in static fields shared by
 * all instances and subclasses. getTelephonyManagers rebuilds the shared list only when
 * SdkHelpers.allNonNull rejects it, and fills it from getTelephonyManager. Subscription lookups
 * return null in this class.
 */
package app.telemetry;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.helpers.SdkHelpers;

import app.sdk.telephony.SimSubscription;
import app.sdk.telephony.SubscriptionList;
import app.sdk.telephony.TelephonyProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultTelephonyProvider implements TelephonyProvider {
    /**
     * Shared across all provider instances and also filled by DualSimTelephonyProvider, so a later
     * call of either class reuses whatever list is present while it passes SdkHelpers.allNonNull.
     */
    public static final List<TelephonyManager> telephonyManagers = Collections.synchronizedList(new ArrayList<TelephonyManager>());
    public static TelephonyManager telephonyManager;

    public DefaultTelephonyProvider() {
    }

    @Override
    public synchronized List<TelephonyManager> getTelephonyManagers(Context appContext) {
        List<TelephonyManager> list = telephonyManagers;
        // The list is rebuilt only when the check fails; otherwise the same list object is
        // returned, so callers see later changes to it.
        if (!SdkHelpers.allNonNull(list)) {
            list.clear();
            TelephonyManager telephonyManager = getTelephonyManager(appContext);
            if (telephonyManager != null) {
                list.add(telephonyManager);
            }
        }
        return list;
    }

    public synchronized TelephonyManager getTelephonyManager(Context appContext) {
        if (telephonyManager == null) {
            // Fetched once and kept in a static field; a null result from getSystemService is
            // retried on the next call.
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    public SimSubscription findSubscription(Context appContext, TelephonyManager telephonyManager) {
        // No subscription data exists in the single-SIM case.
        return null;
    }

    @Override
    public SubscriptionList getSubscriptionList(Context context) {
        return null;
    }
}

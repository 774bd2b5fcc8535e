/*
 * Builds a fresh SimSubscription list on every call from the active SubscriptionInfo entries, in
 * the manager's order; each caller gets its own mutable list, so changing it affects no other
 * call.
 */
package app.sdk.telephony;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The active subscriptions, read from SubscriptionManager on each call. Empty without a manager
 * or without the phone-state permission.
 */
public class SubscriptionList {
    public final SubscriptionManager subscriptionManager;
    public final PermissionsChecker permissionsChecker;
    public final ProcessEnvironment environment;

    public SubscriptionList(SubscriptionManager subscriptionManager, PermissionsChecker permissionsChecker, ProcessEnvironment environment) {
        this.subscriptionManager = subscriptionManager;
        this.permissionsChecker = permissionsChecker;
        this.environment = environment;
    }

    @SuppressLint("MissingPermission")
    public List<SimSubscription> getSubscriptions() {
        List<SimSubscription> subscriptions = new ArrayList<>();
        // Reading active subscriptions needs phone-state permission, so that check comes first;
        // both refusals yield an empty list rather than null.
        if (subscriptionManager == null || !permissionsChecker.hasPhoneState()) {
            return subscriptions;
        }
        List<SubscriptionInfo> active = subscriptionManager.getActiveSubscriptionInfoList();
        // The manager may answer null when no SIM is active; that too gives an empty list.
        if (active != null) {
            for (SubscriptionInfo info : active) {
                subscriptions.add(new SimSubscription(info));
            }
        }
        return subscriptions;
    }
}

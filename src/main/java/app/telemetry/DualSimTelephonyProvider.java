/*
 * Multi-SIM telephony provider that builds one TelephonyManager per active subscription and
 * matches a given TelephonyManager back to its subscription record. getTelephonyManagers fills the
 * static list inherited from DefaultTelephonyProvider. It falls back to the default manager when
 * the phone-state permission is missing or no per-subscription manager could be made.
 * findSubscription compares SIM and network readings on Android 10 and later, and the SIM serial
 * number on earlier versions. Both methods cast permissions to PermissionsChecker.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;

import app.sdk.ProcessEnvironment;
import app.sdk.permission.PermissionProvider;
import app.sdk.telephony.SimSubscription;
import app.sdk.telephony.SubscriptionList;

import java.util.List;

public class DualSimTelephonyProvider extends DefaultTelephonyProvider {
    public final ProcessEnvironment environment;
    public final PermissionProvider permissions;
    public final SubscriptionList subscriptionList;

    public DualSimTelephonyProvider(PermissionProvider permissions, ProcessEnvironment environment, SubscriptionList subscriptionList) {
        this.permissions = permissions;
        this.environment = environment;
        this.subscriptionList = subscriptionList;
    }

    @SuppressLint("MissingPermission")
    @Override
    public List<TelephonyManager> getTelephonyManagers(Context appContext) {
        // Locks on this instance, the same monitor as the synchronized getTelephonyManager it
        // calls, so the check, clear and refill of the shared list happen as one step per
        // provider.
        synchronized (this) {
            List<TelephonyManager> tms = telephonyManagers;
            // A cached list that passes the check is returned without querying subscriptions
            // again.
            if (SdkHelpers.allNonNull(tms)) {
                return tms;
            }


            tms.clear();
            TelephonyManager dtm = getTelephonyManager(appContext);
            // Without phone-state permission the subscription list is not read, and only the
            // default manager is used.
            if (((PermissionsChecker) permissions).hasPhoneState()) {
                SubscriptionList sl = subscriptionList;
                if (sl != null) {
                    List<SimSubscription> list = sl.getSubscriptions();
                    if (!list.isEmpty()) {
                        for (SimSubscription si : list) {

                            TelephonyManager tm = null;
                            if (si != null && dtm != null) {
                                // Each subscription gets a manager bound to its id; null list
                                // entries, or a missing default manager, are skipped.
                                tm = dtm.createForSubscriptionId(si.subscriptionId);
                            }
                            if (tm != null) {
                                telephonyManagers.add(tm); // side effect
                            }
                        }
                    }
                }
            }
            // If no per-subscription manager was added, the default one is used, so the list is
            // empty only when no TelephonyManager could be obtained at all.
            if (telephonyManagers.isEmpty()) {
                if (dtm != null) {
                    telephonyManagers.add(dtm);
                }
            }
            return telephonyManagers;
        }
    }


    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public SimSubscription findSubscription(Context appContext, TelephonyManager tm) {
        if (tm == null) {
            return null;
        }
        if (!((PermissionsChecker) permissions).hasPhoneState()) {
            return null;
        }
        if (subscriptionList == null) {
            return null;
        }

        // Returns the first subscription that matches. It returns null if none matches, if tm is
        // null, if the permission is missing or if there is no subscription list.
        for (SimSubscription info : subscriptionList.getSubscriptions()) {
            // From Android 10 on, a manager is made for each subscription and its readings are
            // compared with tm's, instead of using the SIM serial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TelephonyManager copy = null;
                if (info != null) {
                    copy = tm.createForSubscriptionId(info.subscriptionId);
                }
                if (copy == null) {
                    continue;
                }

                // All five SIM and activity readings must agree before the data-state and network
                // checks below run.
                boolean result = tm.getSimCountryIso().equals(copy.getSimCountryIso())
                        && tm.getSimOperator().equals(copy.getSimOperator())
                        && tm.getSimOperatorName().equals(copy.getSimOperatorName())
                        && tm.getDataActivity() == copy.getDataActivity()
                        && tm.getSimState() == copy.getSimState();

                if (result) {
                    // data state may be unreadable without permission; -1 then
                    int dataState = -1;
                    int copyDataState = -1;
                    try {
                        dataState = tm.getDataState();
                    } catch (SecurityException ignored) {
                    }
                    try {
                        copyDataState = copy.getDataState();
                    } catch (SecurityException ignored) {
                    }
                    // When both data-state reads fail, both values stay -1 and count as equal, so
                    // the match then rests on network operator and type.
                    result = dataState == copyDataState
                            && tm.getNetworkOperator().equals(copy.getNetworkOperator())
                            && tm.getNetworkType() == copy.getNetworkType();
                }

                if (result) {
                    return info;
                }


            } else {
                // Before Android 10 the match is by SIM serial number, and a null serial never
                // matches.
                @SuppressLint({"HardwareIds"})
                String serialNumber = tm.getSimSerialNumber();
                if (serialNumber != null && serialNumber.equals(info.simSerialNumber)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public SubscriptionList getSubscriptionList(Context context) {
        // Returns the list given to the constructor, which may be null.
        return subscriptionList;
    }
}

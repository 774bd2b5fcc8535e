/*
 * Chooses the process-wide TelephonyProvider once, when the class is first initialised: the
 * single-SIM provider below Android 7.0, otherwise the dual-SIM one fed by a SubscriptionList.
 * Because the choice happens during static initialisation, SdkHelpers.appContext is read only at
 * that moment. If it is null then, the SubscriptionList gets a null SubscriptionManager for the
 * life of the process.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;

import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;

import app.sdk.ProcessEnvironment;
import app.sdk.telephony.SubscriptionList;
import app.sdk.telephony.TelephonyProvider;

public final class TelephonyProviderHolder {

    public static final TelephonyProvider telephonyProvider;

    static {
        ProcessEnvironment settings = ProcessEnvironment.getInstance();
        boolean supportDualSim = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

        if (!supportDualSim) {
            telephonyProvider = new DefaultTelephonyProvider();
        } else {
            SubscriptionManager sm = null;
            Context context = SdkHelpers.appContext;
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                // The subscription service is looked up on the application context; with no stored
                // context sm stays null.
                Object service = applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                sm = (SubscriptionManager) service;
            }
            // The same PermissionsChecker instance goes to both the subscription list and the
            // provider.
            SubscriptionList subscriptionList = new SubscriptionList(sm, PermissionsChecker.Holder.instance, settings);
            telephonyProvider = new DualSimTelephonyProvider(PermissionsChecker.Holder.instance, settings, subscriptionList);
        }
    }
}

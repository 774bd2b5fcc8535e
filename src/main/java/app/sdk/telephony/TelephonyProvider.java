package app.sdk.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Hands out one TelephonyManager per SIM and the subscription behind each.
 */
public interface TelephonyProvider {
    List<TelephonyManager> getTelephonyManagers(Context appContext);

    SimSubscription findSubscription(Context appContext, TelephonyManager telephonyManager);

    SubscriptionList getSubscriptionList(Context context);
}

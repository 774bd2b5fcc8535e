/*
 * Copies the fields of a SubscriptionInfo at construction, turning the operator codes into ints.
 */
package app.sdk.telephony;

import android.telephony.SubscriptionInfo;

/**
 * One active subscription: its id, SIM serial and operator codes (-1 when unknown).
 */
public class SimSubscription {
    public final int subscriptionId;
    public final String simSerialNumber;
    public final int mcc;
    public final int mnc;

    public SimSubscription(SubscriptionInfo info) {
        this.subscriptionId = info.getSubscriptionId();
        this.simSerialNumber = info.getIccId();
        this.mcc = toCode(info.getMccString());
        this.mnc = toCode(info.getMncString());
    }

    /**
     * A null, empty or non-numeric code gives -1; "01" parses to 1, so leading zeros are lost.
     */
    private static int toCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

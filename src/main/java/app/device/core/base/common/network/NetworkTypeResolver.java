package app.device.core.base.common.network;

import android.telephony.TelephonyManager;

/**
 * Gives the network type that a TelephonyManager reports.
 */
public interface NetworkTypeResolver {
    int getNetworkType(TelephonyManager telephonyManager);
}

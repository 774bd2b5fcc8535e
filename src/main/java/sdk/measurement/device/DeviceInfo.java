package sdk.measurement.device;

import android.os.Build;
import android.telephony.TelephonyManager;

import okhttp3.Request;

/**
 * What the speed-test requests tell the server about the device, as the remote config asks
 * (speedtest device_info_enabled, device_info_mode): mode 0 the model, mode 1 also the network
 * operator. With the option off nothing is sent. The network type picks the server's latency
 * threshold.
 */
public class DeviceInfo {
    public final String value;
    public final int networkType;

    public DeviceInfo(TelephonyManager telephonyManager, boolean option, int mode) {
        networkType = telephonyManager != null ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (!option) {
            value = null;
        } else if (mode == 1 && telephonyManager != null) {
            value = Build.MODEL + ";" + telephonyManager.getNetworkOperator();
        } else {
            value = Build.MODEL;
        }
    }

    public Request.Builder addTo(Request.Builder builder) {
        if (value != null) {
            builder.header("X-Device-Info", value);
        }
        return builder;
    }
}

/*
 * Reports the device's current connection type and mobile network type, returning -1 or
 * NETWORK_TYPE_UNKNOWN instead of failing when a context, permission, system service or connection
 * is missing.
 */
package sdk.measurement.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

/**
 * Reads the current connection: its ConnectivityManager type (-1 without a connection or without
 * the network-state permission) and the mobile network type (TelephonyManager.NETWORK_TYPE_*).
 */
public class NetworkMonitor {
    public final Context context;
    public final PermissionsChecker permissions;
    public final ProcessEnvironment environment;

    public NetworkMonitor(Context context, PermissionsChecker permissions, ProcessEnvironment environment) {
        this.context = context;
        this.permissions = permissions;
        this.environment = environment;
    }

    /**
     * Returns -1 in five cases: null context, no network-state permission, no ConnectivityManager,
     * no active network, or an active network that is not connected; otherwise the NetworkInfo
     * type, e.g. ConnectivityManager.TYPE_WIFI.
     */
    public int getConnectionType() {
        if (context == null || !permissions.hasNetworkState()) {
            return -1;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.getType() : -1;
    }

    /**
     * Apps that target API 30 or later need READ_PHONE_STATE to read the data network type.
     */
    public int getNetworkGeneration(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // This path needs both the OS and the version that environment reports for this context to
        // be at least R; below that, getNetworkType is read with no permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && environment.getVersion(context) >= Build.VERSION_CODES.R) {
            return permissions.hasPhoneState() ? telephonyManager.getDataNetworkType()
                    : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return telephonyManager.getNetworkType();
    }
}

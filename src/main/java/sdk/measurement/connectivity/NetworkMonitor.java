package sdk.measurement.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.sdk.ProcessEnvironment;
import app.sdk.permission.PermissionProvider;

/**
 * Reads the state of the device's network connection.
 */
public class NetworkMonitor {
    public final Context context;
    public final PermissionProvider permissions;
    public final ProcessEnvironment environment;

    public NetworkMonitor(Context context, PermissionProvider permissions, ProcessEnvironment environment) {
import android.os.Build;
import android.telephony.TelephonyManager;
import app.permission.PermissionsChecker;
 * Reads the current connection: its ConnectivityManager type (-1 without a connection or without
 * the network-state permission) and the mobile network type (TelephonyManager.NETWORK_TYPE_*).
    public final PermissionsChecker permissions;
    public NetworkMonitor(Context context, PermissionsChecker permissions, ProcessEnvironment environment) {
        this.context = context;
        this.permissions = permissions;
        this.environment = environment;
    }

    /**
     * The ConnectivityManager type of the active network, -1 without one.
     */
    public int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
        if (context == null || !permissions.hasNetworkState()) {
            return -1;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.getType() : -1;
    }

     * Apps that target API 30 or later need READ_PHONE_STATE to read the data network type.
    public int getNetworkGeneration(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        if (Build.VERSION.SDK_INT >= 30 && environment.getVersion(context) >= 30) {
            return permissions.hasPhoneState() ? telephonyManager.getDataNetworkType()
                    : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return telephonyManager.getNetworkType();
    }
}

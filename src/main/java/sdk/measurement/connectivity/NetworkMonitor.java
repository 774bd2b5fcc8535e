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
    }
}

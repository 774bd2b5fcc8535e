/*
 * Answers questions about the active network's capabilities and transports. getNetworkCapabilities
 * fetches a fresh NetworkCapabilities on each call. hasCapability and hasTransport add their own
 * API level check on top and pass a missing answer through as null, so callers can tell unknown
 * from false.
 */
package app.sdk.measurement.source.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

/**
 * Reads the capabilities of the active network when asked. Each answer is null below its minimum
 * API level, without network state permission, or with no active network.
 */
public class NetworkCapabilitiesSource {
    public final ConnectivityManager connectivityManager;
    public final PermissionsChecker permissionsChecker;
    public final ProcessEnvironment environment;

    public NetworkCapabilitiesSource(ConnectivityManager connectivityManager, PermissionsChecker permissionsChecker, ProcessEnvironment environment) {
        this.connectivityManager = connectivityManager;
        this.permissionsChecker = permissionsChecker;
        this.environment = environment;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public NetworkCapabilities getNetworkCapabilities() {
        // getActiveNetwork exists only from API 23, hence the M check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || connectivityManager == null || !permissionsChecker.hasNetworkState()) {
            return null;
        }
        Network network = connectivityManager.getActiveNetwork();
        return network == null ? null : connectivityManager.getNetworkCapabilities(network);
    }

    /**
     * minSdk lets a caller guard a constant newer than M: hasCapability(28,
     * NET_CAPABILITY_NOT_SUSPENDED) returns null on API 27, and true or false from 28 on when
     * there is an active network.
     */
    public Boolean hasCapability(int minSdk, int capability) {
        NetworkCapabilities capabilities = Build.VERSION.SDK_INT < minSdk ? null : getNetworkCapabilities();
        return capabilities == null ? null : capabilities.hasCapability(capability);
    }

    public Boolean hasTransport(int minSdk, int transport) {
        NetworkCapabilities capabilities = Build.VERSION.SDK_INT < minSdk ? null : getNetworkCapabilities();
        return capabilities == null ? null : capabilities.hasTransport(transport);
    }
}

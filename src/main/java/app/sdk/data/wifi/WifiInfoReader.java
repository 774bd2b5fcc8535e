package app.sdk.data.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

/**
 * Reads the connected Wi-Fi link when asked. Without Wi-Fi state permission every read is null.
 */
public class WifiInfoReader {
    public final WifiManager wifiManager;
    public final PermissionsChecker permissionsChecker;
    public final ProcessEnvironment environment;

    public WifiInfoReader(WifiManager wifiManager, PermissionsChecker permissionsChecker, ProcessEnvironment environment) {
        this.wifiManager = wifiManager;
        this.permissionsChecker = permissionsChecker;
        this.environment = environment;
    }

    public WifiInfo getConnectionInfo() {
        if (wifiManager == null || !permissionsChecker.hasWifiState()) {
            return null;
        }
        return wifiManager.getConnectionInfo();
    }

    /**
     * The SSID without the quotes the platform puts around it, or null when not connected.
     */
    public String getSsid() {
        WifiInfo info = getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The scan result of the connected access point, matched by BSSID. Scan results also need
     * location permission.
     */
    @SuppressLint("MissingPermission")
    public ScanResult getScanResult() {
        WifiInfo info = getConnectionInfo();
        if (info == null || info.getBSSID() == null || !permissionsChecker.hasLocation()) {
            return null;
        }
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            return null;
        }
        if (results != null) {
            for (ScanResult result : results) {
                if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                    return result;
                }
            }
        }
        return null;
    }
}

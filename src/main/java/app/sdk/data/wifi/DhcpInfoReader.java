package app.sdk.data.wifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.permission.PermissionsChecker;

/**
 * Reads the DHCP lease of the Wi-Fi link when asked; null without Wi-Fi state permission.
 */
public class DhcpInfoReader {
    public final WifiManager wifiManager;
    public final PermissionsChecker permissionsChecker;

    public DhcpInfoReader(WifiManager wifiManager, PermissionsChecker permissionsChecker) {
        this.wifiManager = wifiManager;
        this.permissionsChecker = permissionsChecker;
    }

    public DhcpInfo getDhcpInfo() {
        if (wifiManager == null || !permissionsChecker.hasWifiState()) {
            return null;
        }
        return wifiManager.getDhcpInfo();
    }
}

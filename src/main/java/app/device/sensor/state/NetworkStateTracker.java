package app.device.sensor.state;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import app.helpers.SdkHelpers;

/**
 * Keeps the addresses of the device: the local ones of every interface that is up, and the last
 * public one stored in the "oscontribution" preferences.
 */
public class NetworkStateTracker {
    public NetworkAddressRecord addressRecord = new NetworkAddressRecord();

    public void refresh() {
        NetworkAddressRecord record = new NetworkAddressRecord();
        record.publicIp = SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getString("last_public_ip", null);
        StringBuilder localIps = new StringBuilder();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (localIps.length() > 0) {
                        localIps.append(',');
                    }
                    localIps.append(address.getHostAddress());
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // No interface list: the local addresses stay empty.
        }
        record.localIps = localIps.toString();
        addressRecord = record;
    }
}

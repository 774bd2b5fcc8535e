/*
 * Turns Wi-Fi connection info, a scan result and DHCP info into one column per WifiField. The two
 * readers are set by WifiStateMeasurement.perform and queried only when columns are filled:
 * fillContentValues calls getValue for each field in declaration order, and each case asks its
 * reader again, so values reflect the moment of writing, not the moment of perform. A column is
 * null when its reader returns nothing or the running SDK lacks the needed API, and getStatus
 * always returns EMPTY.
 */
package app.device.sensor.state;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import app.helpers.SdkHelpers;
import app.sdk.data.wifi.DhcpInfoReader;
import app.sdk.data.wifi.WifiInfoReader;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

import java.util.concurrent.TimeUnit;

public class WifiResult implements MeasurementOutput
{
    /**
     * Column specs in three groups (connection info, DHCP info and scan results); each constant's
     * name is its column key. Every field has version 3000000 except WF_SCAN_AGE, which has
     * 3020000, and declaration order sets the order in which columns are written.
     */
    public enum WifiField implements ColumnSpec
    {
        //region WIFI INFO
        WF_BSSID(3000000, String.class),
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),
        //endregion

        //region DHCP INFO
        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),
        //endregion


        //region SCAN RESULTS
        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        /**
         * Holds the scan result's age in microseconds, computed in getValue.
         */
        WF_SCAN_AGE(3020000, Long.class);
        //endregion

        public final int version;
        public final Class type;

        WifiField(int version, Class type)
        {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName()
        {
            return name();
        }

        @Override
        public Class getType()
        {
            return type;
        }

        @Override
        public int getVersionAdded()
        {
            return version;
        }
    }

    /**
     * Both readers must be set before getValue reaches a field that uses them, because neither is
     * checked for null.
     */
    public WifiInfoReader wifiInfoReader;
    public DhcpInfoReader dhcpInfoReader;

    @Override
    public ResultStatus getStatus()
    {
        // The status stays EMPTY however many columns hold data.
        return ResultStatus.EMPTY;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Object getValue(ColumnSpec spec)
    {
        Object value;
        // Read once, so every version check in this call compares against the same value.
        int sdkInt = Build.VERSION.SDK_INT;
        // A ColumnSpec that is not a WifiField makes this cast throw ClassCastException.
        switch ((WifiField) spec)
        {
            case DHCP_DNS1:
            {
                // Each DHCP case fetches DhcpInfo afresh and boxes its int field to Integer;
                // addresses stay packed in an int as DhcpInfo holds them, and a null info gives a
                // null column.
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.dns1 : null;
                break;
            }
            case DHCP_DNS2:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.dns2 : null;
                break;
            }
            case DHCP_GATEWAY:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.gateway : null;
                break;
            }
            case DHCP_IP:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.ipAddress : null;
                break;
            }
            case DHCP_LEASE_DUR:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.leaseDuration : null;
                break;
            }
            case DHCP_NETMASK:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.netmask : null;
                break;
            }
            case DHCP_SERVER_ADDR:
            {
                DhcpInfo info = dhcpInfoReader.getDhcpInfo();
                value = (info != null) ? info.serverAddress : null;
                break;
            }
            case WF_CAPABILITIES:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = (scanResult != null) ? scanResult.capabilities : null;
                break;
            }
            case WF_CENTER_FQ_0:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                // centerFreq0 is read only from API 23 (M); on older systems the column stays null
                // even when a scan result exists.
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.centerFreq0 : null) : null;
                break;
            }
            case WF_CENTER_FQ_1:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.centerFreq1 : null) : null;
                break;
            }
            case WF_CHANNEL_WD:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.channelWidth : null) : null;
                break;
            }
            case WF_FQ:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                // Like the other scan fields, frequency is read here only from API 23; below that
                // the column is null.
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.frequency : null) : null;
                break;
            }
            case WF_80211MC:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.is80211mcResponder() : null) : null;
                break;
            }
            case WF_BSSID:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                value = (info != null) ? info.getBSSID() : null;
                break;
            }
            case WF_SSID:
                // The SSID comes from the reader's own getSsid rather than from the WifiInfo
                // object used by the neighbouring cases.
                value = wifiInfoReader.getSsid();
                break;
            case WF_FREQ:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                // WifiInfo.getFrequency exists from API 21 (Lollipop), so older systems write null
                // for this column.
                value = (info != null) ? (sdkInt >= Build.VERSION_CODES.LOLLIPOP ? info.getFrequency() : null) : null;
                break;
            }
            case WF_HIDDEN_SSID:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                value = (info != null) ? info.getHiddenSSID() : null;
                break;
            }
            case WF_LINK_SPD:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                value = (info != null) ? info.getLinkSpeed() : null;
                break;
            }
            case WF_MAC_ADDRESS:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                value = (info != null) ? info.getMacAddress() : null;
                break;
            }
            case WF_IP:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                // getIpAddress returns the IPv4 address packed into an int, which is stored as it
                // is.
                value = (info != null) ? info.getIpAddress() : null;
                break;
            }
            case WF_SUPPLICANT_STATE:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                // The supplicant state enum is stored as its name string.
                value = (info != null) ? info.getSupplicantState().toString() : null;
                break;
            }
            case WF_LEVEL:
                // calculateSignalLevel maps the RSSI onto 5 levels, 0 to 4, where a stronger
                // signal gives a higher level. getConnectionInfo is called twice, once for the
                // null test and once for the RSSI.
                value = (wifiInfoReader.getConnectionInfo() != null) ? WifiManager.calculateSignalLevel(wifiInfoReader.getConnectionInfo().getRssi(), 5) : null;
                break;
            case WF_OPERATOR_NAME:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                // The CharSequence, where there is one, is converted to String before storing.
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? (scanResult.operatorFriendlyName != null ? scanResult.operatorFriendlyName.toString() : null) : null) : null;
                break;
            }
            case WF_RSSI:
            {
                WifiInfo info = wifiInfoReader.getConnectionInfo();
                value = (info != null) ? info.getRssi() : null;
                break;
            }
            case WF_VENUE_NAME:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                // venueName is also a CharSequence, turned into a String when present; it is null
                // if the field is null or the API is below 23.
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? (scanResult.venueName != null ? scanResult.venueName.toString() : null) : null) : null;
                break;
            }
            case WF_PASSPOINT:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = (scanResult != null) ? (sdkInt >= Build.VERSION_CODES.M ? scanResult.isPasspointNetwork() : null) : null;
                break;
            }
            case WF_SCAN_AGE:
            {
                ScanResult scanResult = wifiInfoReader.getScanResult();
                value = null;
                // The age needs API 17 (Jelly Bean MR1) for elapsedRealtimeNanos; without a scan
                // result or on older systems the column is null.
                if (scanResult != null && sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    // Microseconds since boot, the same time base as ScanResult.timestamp
                    long now = sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? TimeUnit.MICROSECONDS.convert(SystemClock.elapsedRealtimeNanos(), TimeUnit.NANOSECONDS)
                            : TimeUnit.MICROSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
                    // For example, a current uptime of 10,000,000 µs and a scan timestamp of
                    // 7,500,000 µs give an age of 2,500,000 µs, which is 2.5 seconds.
                    value = now - scanResult.timestamp;
                }
                break;
            }
            default:
                // Every WifiField constant has its own case; the default keeps value definitely
                // assigned for the compiler.
                value = null;
        }
        return value;
    }

    @Override
    public ContentValues fillContentValues(ContentValues destination)
    {
        for (WifiField field : WifiField.values())
        {
            String key = field.getName();
            // Each getValue call queries the readers again, so one fill makes a separate reader
            // call for nearly every column.
            Object value = getValue(field);
            SdkHelpers.putContentValue(destination, key, value);
        }
        return destination;
    }
}

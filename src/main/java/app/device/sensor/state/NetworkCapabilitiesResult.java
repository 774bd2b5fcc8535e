/*
 * Turns a NetworkCapabilitiesSource into ContentValues with one column per NetworkCapabilitiesKey:
 * capability and transport flags as Booleans and link bandwidths as Integers. The source is only
 * read when fillContentValues runs, so the stored values reflect the network at write time, not at
 * the moment the instruction performed. The source field is transient, so a serialized copy of
 * this object carries no source. getStatus returns null.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.Serializable;

import app.helpers.SdkHelpers;
import app.sdk.schema.ColumnSpec;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.measurement.source.network.NetworkCapabilitiesSource;
import app.sdk.result.ResultStatus;

import static android.net.NetworkCapabilities.*;

public class NetworkCapabilitiesResult implements MeasurementOutput, Serializable {

    /**
     * Set by the instruction's perform. It must be non-null before fillContentValues, which
     * dereferences it for every key.
     */
    public transient NetworkCapabilitiesSource capabilitiesSource;

    @Override
    public ResultStatus getStatus() {
        return null;
    }

    /**
     * Each constant pairs its column's value type with the version number in which the column was
     * added, and its constant name is used as the column name.
     */
    public enum NetworkCapabilitiesKey implements ColumnSpec {
        NC_IS_CAPTIVE_PORTAL(3040000, Boolean.class),
        NC_IS_CBS_AVAILABLE(3040000, Boolean.class),
        NC_IS_DUN_AVAILABLE(3040000, Boolean.class),
        NC_IS_EIMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_FOREGROUND_APPS(3040000, Boolean.class),
        NC_IS_FOTA_AVAILABLE(3040000, Boolean.class),
        NC_IS_IA_AVAILABLE(3040000, Boolean.class),
        NC_IS_IMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_INTERNET_AVAILABLE(3040000, Boolean.class),
        NC_IS_MMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_RCS_AVAILABLE(3040000, Boolean.class),
        NC_IS_SUPL_AVAILABLE(3040000, Boolean.class),
        NC_IS_WIFI_P2P_AVAILABLE(3040000, Boolean.class),
        NC_IS_XCAP_AVAILABLE(3040000, Boolean.class),
        NC_IS_NOT_CONGESTED(3040000, Boolean.class),
        NC_IS_NOT_METERED(3040000, Boolean.class),
        NC_IS_NOT_RESTRICTED(3040000, Boolean.class),
        NC_IS_NOT_ROAMING(3040000, Boolean.class),
        NC_IS_NOT_SUSPENDED(3040000, Boolean.class),
        NC_IS_NOT_VPN(3040000, Boolean.class),
        NC_IS_TRUSTED(3040000, Boolean.class),
        NC_IS_VALIDATED(3040000, Boolean.class),
        NC_IS_TRANSPORT_BLUETOOTH(3040000, Boolean.class),
        NC_IS_TRANSPORT_CELLULAR(3040000, Boolean.class),
        NC_IS_TRANSPORT_ETHERNET(3040000, Boolean.class),
        NC_IS_TRANSPORT_LOWPAN(3040000, Boolean.class),
        NC_IS_TRANSPORT_VPN(3040000, Boolean.class),
        NC_IS_TRANSPORT_WIFI(3040000, Boolean.class),
        NC_IS_TRANSPORT_WIFI_AWARE(3040000, Boolean.class),
        /**
         * The two bandwidth columns carry a later version number (3075000) than the flag columns
         * (3040000), and hold Integers rather than Booleans.
         */
        NC_DOWNSTREAM_BANDWIDTH_KBPS(3075000, Integer.class),
        NC_UPSTREAM_BANDWIDTH_KBPS(3075000, Integer.class);

        public final Class type;
        public final int version;

        NetworkCapabilitiesKey(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues contentValues) {
        // Walks all keys in declaration order, so the ContentValues receives an entry for each
        // key, null where no case sets a value.
        for (NetworkCapabilitiesKey key : NetworkCapabilitiesKey.values()) {
            Object value = null;
            switch (key) {
                case NC_IS_CAPTIVE_PORTAL:
                    // Each flag is looked up by passing a Build.VERSION_CODES level together with
                    // the platform constant. The level differs per key: M for most, P for a few
                    // capabilities, and O_MR1 or O for two transports. What is stored for a given
                    // level is decided inside the source.
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_CAPTIVE_PORTAL);
                    break;
                case NC_IS_CBS_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_CBS);
                    break;
                case NC_IS_DUN_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_DUN);
                    break;
                case NC_IS_EIMS_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_EIMS);
                    break;
                case NC_IS_FOREGROUND_APPS:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_FOREGROUND);
                    break;
                case NC_IS_FOTA_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_FOTA);
                    break;
                case NC_IS_IA_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_IA);
                    break;
                case NC_IS_IMS_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_IMS);
                    break;
                case NC_IS_INTERNET_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_INTERNET);
                    break;
                case NC_IS_MMS_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_MMS);
                    break;
                case NC_IS_RCS_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_RCS);
                    break;
                case NC_IS_SUPL_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_SUPL);
                    break;
                case NC_IS_WIFI_P2P_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_WIFI_P2P);
                    break;
                case NC_IS_XCAP_AVAILABLE:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_XCAP);
                    break;
                case NC_IS_NOT_CONGESTED:
                    // Queried with level P, unlike the M-level flags above; the same holds for
                    // NOT_ROAMING and NOT_SUSPENDED below.
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.P, NET_CAPABILITY_NOT_CONGESTED);
                    break;
                case NC_IS_NOT_METERED:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_NOT_METERED);
                    break;
                case NC_IS_NOT_RESTRICTED:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_NOT_RESTRICTED);
                    break;
                case NC_IS_NOT_ROAMING:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.P, NET_CAPABILITY_NOT_ROAMING);
                    break;
                case NC_IS_NOT_SUSPENDED:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.P, NET_CAPABILITY_NOT_SUSPENDED);
                    break;
                case NC_IS_NOT_VPN:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_NOT_VPN);
                    break;
                case NC_IS_TRUSTED:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_TRUSTED);
                    break;
                case NC_IS_VALIDATED:
                    value = capabilitiesSource.hasCapability(Build.VERSION_CODES.M, NET_CAPABILITY_VALIDATED);
                    break;
                case NC_IS_TRANSPORT_BLUETOOTH:
                    // Transport keys go through hasTransport instead of hasCapability, with the
                    // same level argument.
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.M, TRANSPORT_BLUETOOTH);
                    break;
                case NC_IS_TRANSPORT_CELLULAR:
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.M, TRANSPORT_CELLULAR);
                    break;
                case NC_IS_TRANSPORT_ETHERNET:
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.M, TRANSPORT_ETHERNET);
                    break;
                case NC_IS_TRANSPORT_LOWPAN:
                    // LOWPAN is queried with O_MR1, and Wi-Fi Aware further down with O; the other
                    // transports use M.
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.O_MR1, TRANSPORT_LOWPAN);
                    break;
                case NC_IS_TRANSPORT_VPN:
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.M, TRANSPORT_VPN);
                    break;
                case NC_IS_TRANSPORT_WIFI:
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.M, TRANSPORT_WIFI);
                    break;
                case NC_IS_TRANSPORT_WIFI_AWARE:
                    value = capabilitiesSource.hasTransport(Build.VERSION_CODES.O, TRANSPORT_WIFI_AWARE);
                    break;
                case NC_DOWNSTREAM_BANDWIDTH_KBPS:
                    // Bandwidths come straight from the NetworkCapabilities object. When the
                    // source returns none, the column gets null instead of a number; otherwise the
                    // int is boxed, for example 5000 kbps becomes Integer 5000.
                    NetworkCapabilities capabilities = capabilitiesSource.getNetworkCapabilities();
                    value = capabilities == null ? null : capabilities.getLinkDownstreamBandwidthKbps();
                    break;
                case NC_UPSTREAM_BANDWIDTH_KBPS:
                    // A second local name is needed because all cases of a switch share one block
                    // scope, where capabilities is already declared.
                    NetworkCapabilities capabilities2 = capabilitiesSource.getNetworkCapabilities();
                    value = capabilities2 == null ? null : capabilities2.getLinkUpstreamBandwidthKbps();
                    break;
            }
            // putContentValue receives the key's constant name and the value, which may be null.
            SdkHelpers.putContentValue(contentValues, key.getName(), value);
        }
        // The ContentValues passed in is returned with the new entries added.
        return contentValues;
    }

}

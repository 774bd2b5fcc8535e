package app.device.info;

import static app.helpers.SdkHelpers.appContext;
import static app.helpers.SdkHelpers.parseAttributeKey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.common.services.ValueHolder;
import app.core.config.ConfigSelector;
import app.device.sensor.MeasurementType;
import app.device.sensor.SensorListener;
import app.device.sensor.state.CellSnapshot;
import app.device.sensor.state.CellTowerProbe;
import app.device.sensor.state.LocationFixResult;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.SessionInfo;
import app.permission.PermissionsChecker;
import app.sdk.schema.ColumnSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Retrieves Referrer Attributes and
 * name-value pairs used for calling Contribution Attribution.
 */
public class ReferrerAttributes {

    /**
     * This is replaced with a new SessionInfo on every readSetting call.
     */
    public SessionInfo lastSessionInfo;
    /**
     * This caches the location result. Once it is non-null, getLocationInfo performs no further
     * requests.
     */
    public LocationFixResult cachedLocation;

    /**
     * Mobile Carrier information
     */
    public String networkOperatorName;
    public String simOperatorName;

    /**
     * Mobile Country Code followed by the Mobile Network Code
     */
    public String mccMnc;

    /**
     * list of known utm params
     */
    public final UtmParam[] utmParams = new UtmParam[]{
            UtmParam.UTM_SOURCE, UtmParam.UTM_MEDIUM,
            UtmParam.UTM_TERM, UtmParam.UTM_CONTENT,
            UtmParam.UTM_CAMPAIGN
    };

    /**
     * Converts utmParam array to array list
     */
    public final ArrayList<UtmParam> utmParamList = new ArrayList<>(Arrays.asList(utmParams));


    /**
     * Fetches an attribution parameter
     */
    @SuppressWarnings("deprecation")
    public Object getAttributionValue(UtmParam utmParam) {
        // The five UTM parameters are read from the "oscontribution" preferences, under the same
        // keys storeInstallReferrer writes. A value that was never stored yields an empty string,
        // not null.
        if (utmParamList.contains(utmParam)) {
            String param = utmParam.getName();
            return appContext
                    .getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                    .getString(param, "");
        }

        switch (utmParam) {
            case PM_READ_PHONE_STATE:
                return readSetting(android.Manifest.permission.READ_PHONE_STATE);
            case PM_ACCESS_FINE_LOCATION:
                return readSetting(android.Manifest.permission.ACCESS_FINE_LOCATION);
            case PM_ACCESS_COARSE_LOCATION:
                return readSetting(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            case PM_ACCESS_BACKGROUND_LOCATION:
                return PermissionsChecker.Holder.instance.checkBackgroundLocation();
            case IS_NETWORK_ROAMING:
                CellTowerProbe probe = new CellTowerProbe();
                // The result is read right after perform(null). A null snapshot or a non-Boolean
                // value is swallowed below, and the method then returns null.
                probe.perform(null);
                CellSnapshot snapshot = (CellSnapshot) probe.retrieveResult();
                Boolean networkRoaming = null;
                try {
                    networkRoaming = (Boolean) snapshot.getValue(CellSnapshot.CellField.IS_NETWORK_ROAMING);
                } catch (ClassCastException | NullPointerException ignored) {
                }
                return booleanToInteger(networkRoaming);
            case IS_CORE_ENABLED: {
                // reading the static field initializes ConfigSelector
                Map<MeasurementType, String> measurementKeys = ConfigSelector.exoPlayerNames;
                // The flag defaults to false, so a missing key reports 0 rather than null.
                return booleanToInteger(ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.getBooleanOr("core_enabled", false));
            }
            case IS_SPEED_CELL_ENABLED: {
                Map<MeasurementType, String> measurementKeys = ConfigSelector.exoPlayerNames;
                return booleanToInteger(ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.getBooleanOr("speed_cell_enabled", false));
            }
            case IS_SPEED_WIFI_ENABLED: {
                Map<MeasurementType, String> measurementKeys = ConfigSelector.exoPlayerNames;
                return booleanToInteger(ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.getBooleanOr("speed_wifi_enabled", false));
            }
            case TOS_NETWORK_NAME:
                // Operator names are loaded once. Any non-null result, including an empty string,
                // is kept and never reloaded.
                if (null == networkOperatorName) {
                    loadOperatorNames();
                }
                return networkOperatorName;
            case TOS_NETWORK_NAME_SIM:
                if (simOperatorName == null) {
                    loadOperatorNames();
                }
                return simOperatorName;
            case TOS_SB_NETWORK_ID:
                // A resolved MCC/MNC is cached. A null result is retried on the next call.
                if (null == this.mccMnc) {
                    // getMccString needs API 29, so older platforms return null without caching
                    // anything.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return null;
                    }
                    if (PermissionsChecker.Holder.instance.hasPhoneState()) {
                        try {
                            SubscriptionManager sm = (SubscriptionManager)
                                    appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            if (sm != null) {
                                @SuppressLint("HardwareIds") SubscriptionInfo si = sm.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
                                if (si != null) {
                                    // The MCC and MNC are concatenated as strings. MCC 262 and
                                    // MNC 02 give "26202".
                                    this.mccMnc = si.getMccString() + si.getMncString();
                                    if (this.mccMnc.equals("nullnull")) {
                                        this.mccMnc = null;
                                    }
                                }
                            }
                        } catch (NoClassDefFoundError e) {
                            // this might happen on a platform that doesn't provide these classes
                        }
                    }
                }
                return this.mccMnc;
            case TOS_LATITUDE:
                // Latitude and longitude read the same cached location, so both come from one fix.
                LocationFixResult latlong = getLocationInfo();
                if (null != latlong) {
                    return latlong.getLocation().latitude;
                } else {
                    return null;
                }
            case TOS_LONGITUDE:
                latlong = getLocationInfo();
                if (null != latlong) {
                    return latlong.getLocation().longitude;
                } else {
                    return null;
                }
            case TOS_GOOGLE_PLAY_SERVICES_VERSION:
                Integer gpsVersion = ValueHolder.playServicesVersion;
                return gpsVersion;

            // Any constant without its own case returns null.
            default:
                return null;
        }
    }

    /**
     * The LocationMeasurement is performed at most once while it returns non-null. A null result is
     * retried on the next call.
     */
    public final LocationFixResult getLocationInfo() {
        if (null == this.cachedLocation) {
            LocationMeasurement locReq = new LocationMeasurement();
            locReq.perform(null);
            this.cachedLocation = (LocationFixResult) locReq.retrieveResult();
        }
        return this.cachedLocation;
    }

    /**
     * Reads the state of a permission
     *
     * @param setting permission name
     * @return state of the permission
     */
    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "deprecation"})
    public final Object readSetting(String setting) {
        CopyOnWriteArrayList<SensorListener> listeners = new CopyOnWriteArrayList<>();
        SessionInfo sessionInfo = new SessionInfo();
        for (SensorListener listener : listeners) {
            listener.onEvent();
        }
        lastSessionInfo = sessionInfo;
        // This returns the checker's result for the given permission name. No value is cached
        // here.
        return PermissionsChecker.Holder.instance.checker.checkPermission(setting);
    }

    public final void loadOperatorNames() {
        TelephonyManager telephonyManager = (TelephonyManager)
                appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Both names are read together, so a miss on either cache refreshes both.
        this.networkOperatorName = telephonyManager.getNetworkOperatorName();
        this.simOperatorName = telephonyManager.getSimOperatorName();
    }

    /**
     * Saves referrer install into device memory.
     * Each pair is stored under its parameter name.
     *
     * @param referrer referrer value
     */
    public void storeInstallReferrer(String referrer) {
        // A null referrer stores nothing, not even the full string.
        if (referrer == null)
            return;

        // Store the full referrer
        appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .edit()
                .putString("install_referrer_full", referrer)
                .apply();

        // "utm_source=a&utm_medium=b" splits into the pairs "utm_source=a" and "utm_medium=b".
        String[] pairs = referrer.split("&");

        for (String pair : pairs) {
            try {
                // A pair that parseAttributeKey cannot map, or that throws, is skipped by the
                // catch below. Each remaining pair is stored under the enum constant name, for
                // example UTM_SOURCE, which is the key getAttributionValue reads.
                UtmParam param = parseAttributeKey(pair);
                // The value is everything after the first '=': "utm_term=a=b" gives "a=b". A pair
                // without '=' gives indexOf -1, so the whole pair becomes the value.
                String value = pair.substring(pair.indexOf("=") + 1);
                // stored to disk mapped to param name
                String key = param.getName();
                appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                        .edit()
                        .putString(key, value)
                        .apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Converts Boolean value to Integer
     *
     * @return null if the value is null, 1 if it is true, else 0
     */
    public static Integer booleanToInteger(Boolean setting) {
        // Null stays null, so an unknown value is kept apart from false (0).
        if (setting == null) return null;
        return (setting) ? 1 : 0;
    }

    /**
     * An enumeration of known collected attribution parameters
     */
    public enum UtmParam implements ColumnSpec {
        /**
         * The arguments are the version added and the value type. Only the five UTM constants come
         * from the stored referrer; the rest are computed in getAttributionValue.
         */
        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),

        /**
         * {@link android.Manifest.permission} state for {@code READ_PHONE_STATE}
         */
        PM_READ_PHONE_STATE(3028000, Integer.class),

        /**
         * {@link android.Manifest.permission} state for {@code ACCESS_FINE_LOCATION}
         */
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),

        /**
         * {@link android.Manifest.permission} state for {@code ACCESS_COARSE_LOCATION}
         */
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),

        /**
         * {@link android.Manifest.permission} state for {@code ACCESS_BACKGROUND_LOCATION}
         */
        PM_ACCESS_BACKGROUND_LOCATION(3043000, Integer.class),

        /**
         * Whether the network is roaming
         */
        IS_NETWORK_ROAMING(3028000, Boolean.class),

        /**
         * Whether {@code core_enabled} is set in the configuration
         */
        IS_CORE_ENABLED(3028000, Boolean.class),

        /**
         * Whether {@code speed_cell_enabled} is set in the configuration
         */
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),

        /**
         * Whether {@code speed_wifi_enabled} is set in the configuration
         */
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),

        /**
         * Returns the name of the network operator for a GSM or CDMA phone
         */
        TOS_NETWORK_NAME(3028000, String.class),

        /**
         * Returns the Service Provider Name (SPN)
         */
        TOS_NETWORK_NAME_SIM(3028000, String.class),

        /**
         * Returns the concatenation of the MCC, MNC
         */
        TOS_SB_NETWORK_ID(3028000, String.class),

        /**
         * Returns latitude
         */
        TOS_LATITUDE(3029000, Double.class),

        /**
         * Returns longitude
         */
        TOS_LONGITUDE(3029000, Double.class),

        /**
         * Returns version of Google Play Services
         */
        TOS_GOOGLE_PLAY_SERVICES_VERSION(3033000, Integer.class),
        ;

        private final Class type;
        private final int version;

        UtmParam(int version, Class type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName() {
            return this.name();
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

}

/*
 * Splits the downloaded config JSON into seven groups and offers typed getters with built-in
 * defaults. parseConfig takes the top-level "content" object, then reads "background",
 * "speedtest", "video", "udp" and "reflection" from its "config" object. testConfig comes from the
 * "test_config" object inside the speed-test group. Each group starts as an empty object and falls
 * back to one when its part is missing or malformed, so a getter returns its default instead of
 * failing.
 */
package app.core.config;

import app.helpers.SdkHelpers;
import app.sdk.config.ConfigSource;

import org.json.JSONObject;

public class RemoteConfig implements ConfigSource {

    public ConfigGroup contentConfig;
    public ConfigGroup speedTestConfig;
    public ConfigGroup testConfig;
    public ConfigGroup backgroundConfig;
    public ConfigGroup videoConfig;
    public ConfigGroup udpConfig;
    public ConfigGroup reflectionConfig;

    public RemoteConfig() {
        synchronized (this) {
            contentConfig = new ConfigGroup(new JSONObject());
            speedTestConfig = new ConfigGroup(new JSONObject());
            testConfig = new ConfigGroup(new JSONObject());
            backgroundConfig = new ConfigGroup(new JSONObject());
            videoConfig = new ConfigGroup(new JSONObject());
            udpConfig = new ConfigGroup(new JSONObject());
            reflectionConfig = new ConfigGroup(new JSONObject());
        }
    }

    /**
     * Defaults to 1 when the key is missing or not a number; the int and long getters below follow
     * the same pattern, each with its own default.
     */
    public int getCellInfoUpdaterMethod() {
        int cell_info_updater_method = 1;
        try {
            cell_info_updater_method = backgroundConfig.json.getInt("cell_info_updater_method");
        } catch (Exception ignored) {
        }
        return cell_info_updater_method;
    }

    public int getLocationAgeMethod() {
        int location_age_method = 0;
        try {
            location_age_method = backgroundConfig.json.getInt("location_age_method");
        } catch (Exception ignored) {
        }
        return location_age_method;
    }

    /**
     * The default is 1000 * 60 * 10 = 600000 ms, ten minutes.
     */
    public long getLocationMaxAgeMs() {
        long max_age_ms = 1000 * 60 * 10;
        try {
            max_age_ms = backgroundConfig.json.getLong("location_max_age_ms");
        } catch (Exception ignored) {
        }
        return max_age_ms;
    }

    /**
     * Chooses the threshold by the ordinal of the network class: 0 is the default, 1 is 2G, 2 is
     * 2GP, 3 is 3G, 4 is 3GP and 5 is 4G. Any later ordinal gets a fixed 90 that ignores the
     * config, and reordering that enum would shift these cases.
     */
    public int getServerSelectionLatencyThreshold(int networkType) {
        // cases follow the ordinal of the network class
        switch (SdkHelpers.mapToNetworkClass(networkType).ordinal()) {
            case 0:
                return getServerSelectionLatencyThresholdDefault();
            case 1:
                return getServerSelectionLatencyThreshold2G();
            case 2:
                return getServerSelectionLatencyThreshold2GP();
            case 3:
                return getServerSelectionLatencyThreshold3G();
            case 4:
                return getServerSelectionLatencyThreshold3GP();
            case 5:
                return getServerSelectionLatencyThreshold4G();
            default:
                return 90;
        }
    }

    /**
     * These thresholds come from testConfig, which loadTestConfig rebuilds from the speed-test
     * group. Defaults are 415 for 2G and 2GP, 95 for 3G, 80 for 3GP, 50 for 4G and 90 otherwise.
     */
    private int getServerSelectionLatencyThreshold2G() {
        int result = 415;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold_2g");
        } catch (Exception e) {
        }
        return result;
    }

    private int getServerSelectionLatencyThreshold2GP() {
        int result = 415;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold_2gp");
        } catch (Exception e) {
        }
        return result;
    }

    private int getServerSelectionLatencyThreshold3G() {
        int result = 95;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold_3g");
        } catch (Exception e) {
        }
        return result;
    }

    private int getServerSelectionLatencyThreshold3GP() {
        int result = 80;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold_3gp");
        } catch (Exception e) {
        }
        return result;
    }

    private int getServerSelectionLatencyThreshold4G() {
        int result = 50;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold_4g");
        } catch (Exception e) {
        }
        return result;
    }

    private int getServerSelectionLatencyThresholdDefault() {
        int result = 90;
        try {
            result = testConfig.json.getInt("server_selection_latency_threshold");
        } catch (Exception e) {
        }
        return result;
    }

    public String getNrStateRegex() {
        // The default pattern uses a lookbehind and a lookahead to capture the text after
        // "nrState=" up to the next non-word character; for example, "nrState=CONNECTED," yields
        // "CONNECTED".
        return backgroundConfig.getStringOr("regex_nrstate", "(?<=nrState=)(.*?)(?=\\W)");
    }

    /**
     * Must run after speedTestConfig is set, as parseConfig does; a missing "test_config" object
     * yields an empty group.
     */
    public final synchronized void loadTestConfig() {
        try {
            testConfig = new ConfigGroup(speedTestConfig.getObjectOrEmpty("test_config"));
        } catch (Exception ignored) {
            testConfig = new ConfigGroup(new JSONObject());
        }

    }

    /**
     * Whether the speed-test requests carry the device info, and which (0 model, 1 also operator).
     */
    public boolean getDeviceInfoOption() {
        return speedTestConfig.getBooleanOr("device_info_enabled", false);
    }

    public int getDeviceInfoMode() {
        // Reads the json directly with optInt, which gives 0 when the key is missing or not a
        // number.
        return speedTestConfig.json.optInt("device_info_mode", 0);
    }

    public boolean isFiveGFieldsCollectionEnabled() {
        return backgroundConfig.getBooleanOr("five_g_fields_collection_enabled", false);
    }

    /**
     * Groups are rebuilt in order, with content first because the others are read from its
     * "config" object. Each step catches its own failure, so one bad part resets only its own
     * group.
     */
    public final void parseConfig(String configString) {
        synchronized (this) {
            try {
                JSONObject jo = new JSONObject(configString);
                contentConfig = new ConfigGroup(jo.getJSONObject("content"));
            } catch (Exception e) {
                contentConfig = new ConfigGroup(new JSONObject());
            }
        }

        synchronized (this) {
            try {
                JSONObject jo = contentConfig.getObjectOrEmpty("config");
                backgroundConfig = new ConfigGroup(jo.getJSONObject("background"));

            } catch (Exception e) {
                backgroundConfig = new ConfigGroup(new JSONObject());
            }
        }

        synchronized (this) {
            try {
                JSONObject jo = contentConfig.getObjectOrEmpty("config");
                // When "speedtest" is missing, the group resets to empty but loadTestConfig is
                // skipped, so testConfig keeps its earlier value.
                speedTestConfig = new ConfigGroup(jo.getJSONObject("speedtest"));

                // loadTestConfig also synchronizes on this; the lock is reentrant, so the call
                // does not block here.
                loadTestConfig();
            } catch (Exception e) {
                speedTestConfig = new ConfigGroup(new JSONObject());
            }
        }

        synchronized (this) {
            try {
                JSONObject jo = contentConfig.getObjectOrEmpty("config");
                videoConfig = new ConfigGroup(jo.getJSONObject("video"));
            } catch (Exception e) {
                videoConfig = new ConfigGroup(new JSONObject());
            }
        }

        try {
            JSONObject jo = contentConfig.getObjectOrEmpty("config");
            udpConfig = new ConfigGroup(jo.getJSONObject("udp"));
        } catch (Exception e) {
            udpConfig = new ConfigGroup(new JSONObject());
        }

        try {
            JSONObject jo = contentConfig.getObjectOrEmpty("config");
            reflectionConfig = new ConfigGroup(jo.getJSONObject("reflection"));
        } catch (Exception e) {
            reflectionConfig = new ConfigGroup(new JSONObject());
        }
    }

}

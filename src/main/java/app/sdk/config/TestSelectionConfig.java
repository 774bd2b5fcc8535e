package app.sdk.config;

import app.core.config.ConfigGroup;
import app.core.config.RemoteConfig;

import org.json.JSONObject;

/**
 * The speed test's settings from the remote config: the speedtest group's test_config. Empty
 * until a config is loaded.
 */
public class TestSelectionConfig {
    public ConfigGroup testConfig = new ConfigGroup(new JSONObject());

    public static TestSelectionConfig fromConfig(RemoteConfig remoteConfig) {
        TestSelectionConfig config = new TestSelectionConfig();
        config.testConfig = remoteConfig.testConfig;
        return config;
    }
}

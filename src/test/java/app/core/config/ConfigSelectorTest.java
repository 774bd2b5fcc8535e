/*
 * Checks that a config JSON written to the app's default_config.json, with a current
 * config_download_time in the oscontribution preferences, is parsed by
 * ConfigSelector.loadConfigFromFile into its groups. The shared singleton is loaded after both are
 * written, and the test then reads the background, content, speedtest, video and udp values back
 * through the selector and RemoteConfig.
 */
package app.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import app.helpers.SdkHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigSelectorTest {

    /**
     * The probabilities of 100 and 0 make the weighted and random picks deterministic: video test
     * b can never be chosen, and the udp post-speed check always passes.
     */
    private static final String CONFIG = "{\"content\":{\"metaId\":7,\"config_id\":12,\"config_hash\":\"h1\","
            + "\"config\":{\"background\":{\"core_enabled\":true,\"udp_probability_post_speed\":100},"
            + "\"speedtest\":{\"test_config\":{\"server_selection_latency_threshold_4g\":33}},"
            + "\"video\":{\"tests\":[{\"name\":\"a\",\"probability\":100},{\"name\":\"b\",\"probability\":0}]},"
            + "\"udp\":{\"tests\":[{\"port\":5000}],\"test_completion_method\":2}}}}";

    @Test
    public void storedConfigParsesIntoItsGroups() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(CONFIG.getBytes(StandardCharsets.UTF_8));
        }
        // The download time of now is stored beside the file before the load reads them.
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();

        ConfigSelector selector = ConfigSelector.InstanceHolder.instance;
        selector.loadConfigFromFile();

        RemoteConfig config = selector.remoteConfig;
        assertTrue(config.backgroundConfig.getBooleanOr("core_enabled", false));
        assertEquals("h1", config.contentConfig.getStringOr("config_hash", ""));
        // The threshold given under the 4g key is expected for an LTE network type.
        assertEquals(33, config.getServerSelectionLatencyThreshold(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(1, selector.getTests().size());
        assertEquals("a", selector.selectWeightedTest(selector.getTests()).name);
        assertEquals(2, selector.pickRandomTest().testCompletionMethod);
        assertTrue(selector.shouldSendUdpPostSpeed());
        // Loading also publishes config_id 12 as the REPORT_CONFIG_ID field, separately from
        // metaId 7.
        assertEquals(12, SdkHelpers.getFieldValue(app.device.info.VersionKey.REPORT_CONFIG_ID));
    }
}

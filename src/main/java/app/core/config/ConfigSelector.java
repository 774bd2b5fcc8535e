/*
 * Holds the one process-wide RemoteConfig and picks tests from it. The instance is created lazily;
 * on construction it loads the last downloaded config file, if a download time is recorded, and
 * derives the selection parameters from it. selectWeightedTest draws a video test by percentage
 * weights, pickRandomTest draws a UDP test with equal odds, and shouldSendUdpPostSpeed makes a
 * percentage draw against the background config.
 */
package app.core.config;

import android.content.Context;

import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;
import app.sdk.config.VideoTestConfig;
import app.sdk.test.udp.DefaultUdpTestConfig;
import app.sdk.test.udp.UdpTestConfig;
import app.sdk.util.Charsets;
import sdk.measurement.params.TestParams;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSelector {

    public final RemoteConfig remoteConfig;
    /**
     * Maps the four ExoPlayer video test types to their player names; the map is filled once, when
     * the class loads.
     */
    public static Map<MeasurementType, String> exoPlayerNames = new HashMap<>();

    public TestParams selectionStrategy;

    static {
        exoPlayerNames.put(MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, "ExoPlayer-youtube");
        exoPlayerNames.put(MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, "ExoPlayer-raltatia");
        exoPlayerNames.put(MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST, "ExoPlayer-facebook");
        exoPlayerNames.put(MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST, "ExoPlayer-netflix");
    }

    /**
     * Holder idiom: the JVM creates the instance on the first access to InstanceHolder, once and
     * thread-safely, so the config file is read at that moment.
     */
    public static final class InstanceHolder {
        public static final ConfigSelector instance = new ConfigSelector();
    }

    private ConfigSelector() {
        remoteConfig = new RemoteConfig();
        selectionStrategy = new TestParams();

        loadConfigFromFile();
    }

    /**
     * Probabilities are read as percentages: a draw p in 1..100 picks the first candidate whose
     * cumulative range holds it. With weights 30 and 50, p=20 picks index 0, p=65 picks index 1
     * (30 < 65 <= 80), and p=90 matches nothing, which yields an EmptyTest. Any total below 100
     * leaves that gap.
     */
    public VideoTestConfig selectWeightedTest(List<VideoTestConfig> candidates) {
        if (candidates.isEmpty()) {
            return new EmptyTest();
        }

        int size = candidates.size();
        int[] array = new int[size];
        for (int i = 0; i < candidates.size(); i++) {
            array[i] = candidates.get(i).probability;
        }

        int index = -1;
        if (size != 0) {
            int p = new Random().nextInt(100) + 1;
            int cumulated = 0;
            for (int i = 0; i < size; i++) {
                int value = array[i];

                if (p > cumulated && p <= cumulated + value) {
                    index = i;
                    break;
                }
                cumulated += value;
            }
        }

        // index stays -1 when no range matched; get(-1) then throws IndexOutOfBoundsException,
        // which leaves this EmptyTest as the result.
        VideoTestConfig chosenTest = new EmptyTest();
        try {
            chosenTest = candidates.get(index);
        } catch (IndexOutOfBoundsException ignored) {
        }

        return chosenTest;
    }

    /**
     * Builds one UdpTestConfig per entry of the udp "tests" array, all sharing the group-wide
     * packet offset flag (default true) and completion method (default 0), and returns one of them
     * with equal odds. An empty or unreadable array gives a DefaultUdpTestConfig.
     */
    public UdpTestConfig pickRandomTest() {
        ArrayList<UdpTestConfig> configs = new ArrayList<>();

        try {
            JSONArray tests = remoteConfig.udpConfig.getArrayOrEmpty("tests");

            for (int i = 0; i < tests.length(); i++) {
                // A non-object entry throws JSONException, which ends the loop and keeps the
                // configs built so far.
                JSONObject testObject = tests.getJSONObject(i);

                boolean packetOffsetEnabled = remoteConfig.udpConfig.getBooleanOr("packet_sending_offset_enabled", true);
                int completionMethod = 0;

                try {
                    completionMethod = remoteConfig.udpConfig.json.getInt("test_completion_method");
                } catch (Exception ignored) {
                }

                configs.add(new UdpTestConfig(testObject, packetOffsetEnabled, completionMethod));
            }
        } catch (JSONException ignored) {
        }

        if (configs.isEmpty()) {
            return new DefaultUdpTestConfig();
        }

        int positionToSelect = new Random().nextInt(configs.size());
        return configs.get(positionToSelect);
    }

    /**
     * Returns the video tests with a positive probability, in config order; a malformed entry
     * stops the scan and keeps the tests already read.
     */
    public List<VideoTestConfig> getTests() {
        List<VideoTestConfig> tests = new ArrayList<>();
        try {
            JSONArray content = remoteConfig.videoConfig.getArrayOrEmpty("tests");

            for (int i = 0; i < content.length(); i++) {
                VideoTestConfig test = new VideoTestConfig(content.getJSONObject(i));

                if (test.probability > 0) {
                    tests.add(test);
                }
            }
        } catch (JSONException ignored) {
        }

        return tests;
    }

    public boolean shouldSendUdpPostSpeed() {
        Random random = new Random();
        // p lies in 0..99. A configured probability of 30 returns true for 30 of the 100 values,
        // 100 or more always returns true, and a missing or unreadable value (0) never does.
        int p = random.nextInt(100);

        int probability = 0;
        try {
            probability = remoteConfig.backgroundConfig.json.getInt("udp_probability_post_speed");
        } catch (Exception ignored) {
        }

        return p < probability;
    }

    /**
     * Reads the stored file only when a config download time is recorded in the "oscontribution"
     * preferences; without a context, the time counts as 0 and nothing is loaded.
     */
    public void loadConfigFromFile() {
        Context context = SdkHelpers.appContext;
        long last_download = context == null ? 0L : context
                .getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getLong("config_download_time", 0L);

        String configFileJson = null;

        if (last_download > 0) {
            FileInputStream fis = null;

            try {
                // Any failure here, including a missing file, leaves configFileJson null, so the
                // empty defaults stay in place.
                fis = SdkHelpers.appContext.openFileInput("default_config.json");
                String value = Charsets.readString(fis);

                // sanity check (very weak)
                if (value.length() > 10) {
                    configFileJson = value;
                }
            } catch (Exception ignored) {
            } finally {
                SdkHelpers.closeQuietly(fis);
            }
        }

        // Keeps the empty defaults when nothing usable was read; otherwise it parses the text and
        // rebuilds selectionStrategy from the new config.
        if (configFileJson != null && !configFileJson.isEmpty()) {
            remoteConfig.parseConfig(configFileJson);
            selectionStrategy = TestParams.fromConfig(remoteConfig);
        }
    }

}

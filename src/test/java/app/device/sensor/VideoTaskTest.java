/*
 * Checks the video routine's event from the config to the uploaded row. Each test puts media bytes
 * on a StandInServer under a source key and loads a one-test video config. It builds and performs
 * the event the way the routine engine does, waits for the finish listener, then reads the single
 * "video" upload. The server, the shared HTTP client, the credentials, the video database
 * singleton and VideoTask.running are all process-wide, so setUp resets them and tearDown unhooks
 * them before the next test.
 */
package app.device.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.measurement.playback.PlaybackResult;
import app.core.config.ConfigSelector;
import app.helpers.SdkHelpers;
import app.sdk.config.VideoTestConfig;
import app.threading.PerformTask;

import e.c.a.apikey.ApiKeyParser;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTaskTest {

    /**
     * A new server is made in setUp and stopped in tearDown, so its upload list starts empty in
     * every test; reportedRow relies on that when it asserts exactly one upload.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Set first, so code that reads the static context during setUp sees this test's
        // application.
        SdkHelpers.appContext = RuntimeEnvironment.getApplication();
        // The resolvers look for a connection first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        server = new StandInServer("standin-client", "standin-secret");
        // Requests made through SdkHelpers.httpClient pass through the interceptor from
        // server.redirect() for this test; tearDown sets the client back to null.
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        // Credentials set behind the key check: the row is reported to the stand-in.
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.dataEndpoint = server.url();
        // The database singleton is dropped so it is built again on this test's application.
        VideoDatabase.instance = null;
        VideoDatabase.database = null;
        // Cleared so a run left over from an earlier test cannot hold this one back; the first
        // test asserts the flag is false again once playback finishes.
        VideoTask.running.set(false);
    }

    @After
    public void tearDown() {
        // Nulled so a later test does not send requests through the interceptor of a stopped
        // server.
        SdkHelpers.httpClient = null;
        server.stop();
    }

    private static void useVideoTest(String test) {
        // The config's min_buffer_ms of 1000 comes back in VIDEO_MIN_BUFFER_MS; each test passes
        // one entry with probability 100.
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig("{\"content\":{\"config\":{\"video\":"
                + "{\"min_buffer_ms\":1000,\"tests\":[" + test + "]}}}}");
    }

    /**
     * The video routine's event as the routine engine builds it (the player drawn from the config),
     * performed as it performs it; waits for the test to finish.
     */
    private static VideoTask runVideoEvent() throws InterruptedException {
        ConfigSelector selector = ConfigSelector.InstanceHolder.instance;
        // With a single test at probability 100, the weighted pick is that test.
        VideoTestConfig player = selector.selectWeightedTest(selector.getTests());
        MeasurementType type = null;
        // Reverse lookup from the player's name to its MeasurementType; the loop has no break, so
        // the last matching entry wins, and type stays null if no name matches.
        for (Map.Entry<MeasurementType, String> entry : ConfigSelector.exoPlayerNames.entrySet()) {
            if (entry.getValue().equals(player.name)) {
                type = entry.getKey();
            }
        }
        AnalyticsEvent event = new VideoTestInstruction(type, true, player);
        event.name = "video";
        CountDownLatch finished = new CountDownLatch(1);
        ((FinishNotifier) event.measurement).addOnFinishListener(finished::countDown);
        // The event is performed on the test thread; the await below allows up to 60 s for
        // playback to end.
        new PerformTask(event).run();
        assertTrue("the video test finishes", finished.await(60, TimeUnit.SECONDS));
        return (VideoTask) event.measurement;
    }

    /** The video row that the test reported to .../android/v3/video. */
    private JSONObject reportedRow() throws Exception {
        assertEquals(1, server.uploads.size());
        assertEquals("video", server.uploads.get(0).type);
        // The upload body is a JSON array of rows; the last row is the one checked.
        JSONArray rows = new JSONArray(server.uploads.get(0).body);
        return rows.getJSONObject(rows.length() - 1);
    }

    @Test
    public void videoEventPlaysTheStandInMediaAndWritesItsTimings() throws Exception {
        // 300_000 bytes under "clip1": VIDEO_BYTES must equal the full length, so the whole clip
        // was loaded.
        server.video.put("clip1", new byte[300_000]);
        useVideoTest("{\"name\":\"ExoPlayer-youtube\",\"probability\":100,\"source\":\"clip1\"}");

        VideoTask task = runVideoEvent();

        PlaybackResult played = task.videoTestEngine.result;
        JSONObject row = reportedRow();
        assertEquals("video", row.getString("NAME"));
        assertEquals("YOUTUBE", row.getString("VIDEO_PLATFORM"));
        assertEquals("ExoPlayer-youtube", row.getString("VIDEO_PLAYER"));
        assertEquals("127.0.0.1", row.getString("VIDEO_HOST"));
        assertEquals(300_000, row.getLong("VIDEO_BYTES"));
        assertEquals(1000, row.getLong("VIDEO_MIN_BUFFER_MS"));
        assertEquals(played.resolveTime, row.getLong("VIDEO_RESOLVE_TIME"));
        assertEquals(played.startTime, row.getLong("VIDEO_START_TIME"));
        assertEquals(played.loadTime, row.getLong("VIDEO_LOAD_TIME"));
        // The three timings must be ordered: resolving, then starting, then loading.
        assertTrue(0 <= played.resolveTime && played.resolveTime <= played.startTime
                && played.startTime <= played.loadTime);
        assertEquals("", row.getString("VIDEO_ERROR"));
        assertTrue("a finished test lets the next one run", !VideoTask.running.get());
    }

    @Test
    public void aPagePlatformFindsTheMediaInItsPage() throws Exception {
        // The "facebook" player takes its source as a page, so its 50_000 media bytes must be
        // found through that page.
        server.video.put("page7", new byte[50_000]);
        useVideoTest("{\"name\":\"ExoPlayer-facebook\",\"probability\":100,\"source\":\"page7\"}");

        runVideoEvent();

        JSONObject row = reportedRow();
        assertEquals("FACEBOOK", row.getString("VIDEO_PLATFORM"));
        assertEquals(50_000, row.getLong("VIDEO_BYTES"));
        assertEquals("", row.getString("VIDEO_ERROR"));
    }

    @Test
    public void aSourceThatCannotBeResolvedEndsTheTestWithItsError() throws Exception {
        // No "gone" entry exists on the server, so resolving fails: the row carries "Video
        // unavailable", 0 bytes and a start time of -1.
        useVideoTest("{\"name\":\"ExoPlayer-youtube\",\"probability\":100,\"source\":\"gone\"}");

        runVideoEvent();

        JSONObject row = reportedRow();
        assertEquals("Video unavailable", row.getString("VIDEO_ERROR"));
        assertEquals(0, row.getLong("VIDEO_BYTES"));
        assertEquals(-1, row.getLong("VIDEO_START_TIME"));
    }
}

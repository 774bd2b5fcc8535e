package app.device.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTaskTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        SdkHelpers.appContext = RuntimeEnvironment.getApplication();
        server = new StandInServer("standin-client", "standin-secret");
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        VideoDatabase.instance = null;
        VideoDatabase.database = null;
        VideoTask.running.set(false);
    }

    @After
    public void tearDown() {
        SdkHelpers.httpClient = null;
        server.stop();
    }

    private static void useVideoTest(String test) {
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig("{\"content\":{\"config\":{\"video\":"
                + "{\"min_buffer_ms\":1000,\"tests\":[" + test + "]}}}}");
    }

    /**
     * The video routine's event as the routine engine builds it (the player drawn from the config),
     * performed as it performs it; waits for the test to finish.
     */
    private static VideoTask runVideoEvent() throws InterruptedException {
        ConfigSelector selector = ConfigSelector.InstanceHolder.instance;
        VideoTestConfig player = selector.selectWeightedTest(selector.getTests());
        MeasurementType type = null;
        for (Map.Entry<MeasurementType, String> entry : ConfigSelector.exoPlayerNames.entrySet()) {
            if (entry.getValue().equals(player.name)) {
                type = entry.getKey();
            }
        }
        AnalyticsEvent event = new CellMeasurementInstruction(type, true, player);
        event.name = "video";
        CountDownLatch finished = new CountDownLatch(1);
        ((FinishNotifier) event.measurement).addOnFinishListener(finished::countDown);
        new PerformTask(event).run();
        assertTrue("the video test finishes", finished.await(60, TimeUnit.SECONDS));
        return (VideoTask) event.measurement;
    }

    private static Cursor lastRow() {
        Cursor cursor = new VideoTask().queryRows();
        assertTrue("a video row was written", cursor.moveToLast());
        return cursor;
    }

    private static long longAt(Cursor row, String column) {
        return row.getLong(row.getColumnIndexOrThrow(column));
    }

    private static String stringAt(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    @Test
    public void videoEventPlaysTheStandInMediaAndWritesItsTimings() throws Exception {
        server.video.put("clip1", new byte[300_000]);
        useVideoTest("{\"name\":\"ExoPlayer-youtube\",\"probability\":100,\"source\":\"clip1\"}");

        VideoTask task = runVideoEvent();

        PlaybackResult played = task.videoTestEngine.result;
        try (Cursor row = lastRow()) {
            assertEquals("video", stringAt(row, "name"));
            assertEquals("YOUTUBE", stringAt(row, "VIDEO_PLATFORM"));
            assertEquals("ExoPlayer-youtube", stringAt(row, "VIDEO_PLAYER"));
            assertEquals("127.0.0.1", stringAt(row, "VIDEO_HOST"));
            assertEquals(300_000, longAt(row, "VIDEO_BYTES"));
            assertEquals(1000, longAt(row, "VIDEO_MIN_BUFFER_MS"));
            assertEquals(played.resolveTime, longAt(row, "VIDEO_RESOLVE_TIME"));
            assertEquals(played.startTime, longAt(row, "VIDEO_START_TIME"));
            assertEquals(played.loadTime, longAt(row, "VIDEO_LOAD_TIME"));
            assertTrue(0 <= played.resolveTime && played.resolveTime <= played.startTime
                    && played.startTime <= played.loadTime);
            assertEquals("", stringAt(row, "VIDEO_ERROR"));
        }
        assertTrue("a finished test lets the next one run", !VideoTask.running.get());
    }

    @Test
    public void aPagePlatformFindsTheMediaInItsPage() throws Exception {
        server.video.put("page7", new byte[50_000]);
        useVideoTest("{\"name\":\"ExoPlayer-facebook\",\"probability\":100,\"source\":\"page7\"}");

        runVideoEvent();

        try (Cursor row = lastRow()) {
            assertEquals("FACEBOOK", stringAt(row, "VIDEO_PLATFORM"));
            assertEquals(50_000, longAt(row, "VIDEO_BYTES"));
            assertEquals("", stringAt(row, "VIDEO_ERROR"));
        }
    }

    @Test
    public void aSourceThatCannotBeResolvedEndsTheTestWithItsError() throws Exception {
        useVideoTest("{\"name\":\"ExoPlayer-youtube\",\"probability\":100,\"source\":\"gone\"}");

        runVideoEvent();

        try (Cursor row = lastRow()) {
            assertEquals("Video unavailable", stringAt(row, "VIDEO_ERROR"));
            assertEquals(0, longAt(row, "VIDEO_BYTES"));
            assertEquals(-1, longAt(row, "VIDEO_START_TIME"));
        }
    }
}

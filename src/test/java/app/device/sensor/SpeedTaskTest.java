package app.device.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.config.ConfigSelector;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.routine.Routine;
import app.routine.RoutineManager;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

import e.c.a.apikey.ApiKeyParser;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;
import standin.UdpEcho;

/**
 * The speeds routine as the routine engine runs it: its speed row goes to the stand-in, and the
 * post-speed UDP test follows when its probability says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTaskTest {

    private StandInServer server;
    private UdpEcho echo;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        SpeedDatabase.instance = null;
        SpeedDatabase.database = null;
        SpeedTask.running = false;
        // Both send gates were checked just now: only the measurements' own reports are sent.
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
        server = new StandInServer("speed-client", "speed-secret");
        echo = new UdpEcho();
        // Credentials set behind the key check.
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "speed-client";
        credentials.clientSecret = "speed-secret";
        credentials.dataEndpoint = server.url();
        String config = "{\"content\":{\"config\":{\"background\":{\"udp_probability_post_speed\":100},"
                + "\"udp\":{\"test_completion_method\":1,\"tests\":[{\"server\":\"127.0.0.1\",\"port\":" + echo.port()
                + ",\"packets\":5,\"interval_ms\":5,\"timeout_ms\":1000}]},"
                + "\"speedtest\":{\"test_config\":{\"auto_download_count\":1,\"auto_upload_count\":1,"
                + "\"download_duration\":400,\"upload_duration\":400,\"ping_count\":3,"
                + "\"servers\":[{\"name\":\"stand-in\",\"url\":\"" + server.url() + "speed/\"}]}}}}}";
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
    }

    @After
    public void tearDown() {
        echo.stop();
        server.stop();
    }

    /** The last row of the first upload of that type, or null while none has come. */
    private JSONObject uploaded(String type) throws Exception {
        for (StandInServer.Upload upload : server.uploads) {
            if (upload.type.equals(type)) {
                JSONArray rows = new JSONArray(upload.body);
                return rows.getJSONObject(rows.length() - 1);
            }
        }
        return null;
    }

    @Test
    public void theSpeedsRoutineUploadsItsRowAndTheUdpTestFollows() throws Exception {
        RoutineManager manager = RoutineManager.Holder.INSTANCE;
        manager.onStart();
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = "speeds";
        builder.measurement = new SpeedTask();
        builder.schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, 1000L, 15000L);
        manager.onRoutineReady(builder.build());
        manager.runRoutinesForEvent(ScheduleEvent.DEVICE_BOOT);

        manager.onEventTriggered(ScheduleEvent.PERIODIC, "speeds");

        for (int i = 0; i < 600 && uploaded("udp") == null; i++) {
            Thread.sleep(100);
        }
        JSONObject speed = uploaded("speed");
        assertEquals("speeds", speed.getString("NAME"));
        assertEquals(3, server.speed.pings.get());
        assertTrue(speed.getLong("ST_UPLOAD_BYTES") > 0);
        JSONObject udp = uploaded("udp");
        assertEquals("udp_after_speed", udp.getString("NAME"));
        assertEquals(5, echo.received);
    }
}

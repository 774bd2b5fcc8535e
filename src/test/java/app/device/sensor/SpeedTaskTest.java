package app.device.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.routine.RoutineDatabase;
import app.schedule.monitors.CallEndedMonitor;

import e.c.a.apikey.ApiKeyParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;
import standin.UdpEcho;

/**
 * The plan's speeds routine, run when its alarm fires: its speed row goes to the stand-in, and the
 * post-speed UDP test follows when its probability says so. It waits for the end of a call.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTaskTest {

    private Context context;
    private StandInServer server;
    private UdpEcho echo;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        // A phone on its mobile network: the routine reads the call state and the active network.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // The call monitor is one per process; this test's application registers it anew.
        CallEndedMonitor.Holder.INSTANCE.registered = false;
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
        // The speeds routine on the mobile network, needing no recent location; the second test
        // runs it again within the hour, so no duplicate threshold.
        String config = "{\"content\":{\"config\":{\"background\":{\"udp_probability_post_speed\":100,"
                + "\"speed_cell_enabled\":true,\"speed_cell_delay\":3600000,\"speed_cell_period\":21600000,"
                + "\"location_optional\":[\"speeds\"],\"duplicate_threshold_ms\":0},"
                + "\"udp\":{\"test_completion_method\":1,\"tests\":[{\"server\":\"127.0.0.1\",\"port\":" + echo.port()
                + ",\"packets\":5,\"interval_ms\":5,\"timeout_ms\":1000}]},"
                + "\"speedtest\":{\"test_config\":{\"auto_download_count\":1,\"auto_upload_count\":1,"
                + "\"download_duration\":400,\"upload_duration\":400,\"ping_count\":3,"
                + "\"servers\":[{\"name\":\"stand-in\",\"url\":\"" + server.url() + "speed/\"}]}}}}}";
        SystemRunner.startPlan(context, config);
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

    /**
     * Runs the routine jobs as they come, for up to 60 s, until an upload of that type came and
     * the speed and UDP tests' intensive data transfer is over.
     */
    private boolean runJobsAndWaitFor(String type) throws Exception {
        AtomicBoolean transfer = IntensiveDataTransferReceiver.intensiveTransferEnabled;
        for (int i = 0; i < 600 && (uploaded(type) == null || transfer.get()); i++) {
            SystemRunner.runJobs(context, RoutineManagerJobService.class);
            Thread.sleep(100);
        }
        return uploaded(type) != null && !transfer.get();
    }

    @Test
    public void theSpeedsAlarmUploadsItsRowAndTheUdpTestFollows() throws Exception {
        SystemRunner.fireAlarm(context, "speeds");

        assertTrue(runJobsAndWaitFor("udp"));
        JSONObject speed = uploaded("speed");
        assertEquals("speeds", speed.getString("NAME"));
        assertEquals(3, server.speed.pings.get());
        assertTrue(speed.getLong("ST_UPLOAD_BYTES") > 0);
        JSONObject udp = uploaded("udp");
        assertEquals("udp_after_speed", udp.getString("NAME"));
        assertEquals(5, echo.received);
    }

    @Test
    public void duringACallTheSpeedsRoutineWaitsAndRunsWhenThePhoneGoesIdle() throws Exception {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SystemRunner.fireAlarm(context, "speeds");
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class, () -> DatabaseUtils.queryNumEntries(
                RoutineDatabase.getInstance().getDatabase(), "routines",
                "NAME = 'speeds' AND EVENT = 'CALL_ENDED' AND IS_WAITING = 1") == 1));
        assertEquals(0, server.uploads.size());

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        assertTrue(runJobsAndWaitFor("udp"));
        assertEquals("speeds", uploaded("speed").getString("NAME"));
    }
}

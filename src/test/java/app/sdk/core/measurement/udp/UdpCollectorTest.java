package app.sdk.core.measurement.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.helpers.SdkHelpers;
import app.device.sensor.state.FusedLocationProvider;
import app.helpers.SystemRunner;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import e.c.a.apikey.ApiKeyParser;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;
import standin.UdpEcho;

/**
 * The "udp" routine as the plan runs it: its alarm fires, its job runs the UDP test against the
 * echo, and the row, with the core snapshot taken beside the test, goes to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpCollectorTest {

    private Application app;
    private UdpEcho echo;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        UdpDatabase.instance = null;
        UdpDatabase.database = null;
        // The location source is one per process: this test's device gets a new one.
        FusedLocationProvider.Holder.instance.locationClient = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // On the cell network, as the "udp" routine waits for.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setServiceState(ServiceStateBuilder.newBuilder().setOperatorName("Stand-in Mobile", "SIM", "20815").build());
        echo = new UdpEcho();
        // Credentials set behind the key check: the row is reported to the stand-in.
        server = new StandInServer("udp-client", "udp-secret");
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "udp-client";
        credentials.clientSecret = "udp-secret";
        credentials.dataEndpoint = server.url();
    }

    @After
    public void tearDown() {
        echo.stop();
        server.stop();
    }

    /** Starts the plan with the udp routine on and this test, fires its alarm and runs its job. */
    private JSONObject runUdpRoutine(String test) throws Exception {
        SystemRunner.startPlan(app, "{\"content\":{\"config\":{\"background\":{\"udp_cell_enabled\":true,\"location_optional\":[\"udp\"]},\"udp\":"
                + "{\"packet_sending_offset_enabled\":false,\"test_completion_method\":1,\"tests\":[" + test + "]}}}}");
        SystemRunner.fireAlarm(app, "udp");
        // Until the row is sent and the test's end has been broadcast, so the next run may start.
        assertTrue(SystemRunner.runJobsUntil(app, RoutineManagerJobService.class,
                () -> uploaded() != null && !IntensiveDataTransferReceiver.intensiveTransferEnabled.get()));
        JSONArray rows = new JSONArray(uploaded().body);
        return rows.getJSONObject(rows.length() - 1);
    }

    private StandInServer.Upload uploaded() {
        for (StandInServer.Upload upload : server.uploads) {
            if (upload.type.equals("udp")) {
                return upload;
            }
        }
        return null;
    }

    @Test
    public void packetsGoToTheEchoAndTheRowHoldsWhatCameBackWithTheCoreSnapshot() throws Exception {
        // The app's UI has the location feed on, and the device has a fix.
        SystemRunner.locate(app, 45.764, 4.8357);
        echo.dropEvery = 5;
        long started = System.currentTimeMillis();

        JSONObject row = runUdpRoutine("{\"server\":\"127.0.0.1\",\"port\":" + echo.port()
                + ",\"packets\":10,\"packet_size\":64,\"interval_ms\":5,\"timeout_ms\":1000}");

        assertEquals(10, echo.received);
        assertEquals("udp", row.getString("NAME"));
        assertEquals(10, row.getInt("UDP_PACKETS_SENT"));
        assertEquals(8, row.getInt("UDP_PACKETS_RECEIVED"));
        assertEquals(20, row.getDouble("UDP_PACKET_LOSS"), 0.01);
        double min = row.getDouble("UDP_RTT_MIN");
        double avg = row.getDouble("UDP_RTT_AVG");
        double max = row.getDouble("UDP_RTT_MAX");
        assertTrue(min >= 0 && min <= avg && avg <= max && max < 1000);
        assertEquals("", row.getString("UDP_ERROR"));
        assertTrue(row.getLong("TIME") >= started);
        assertEquals("20815", row.getString("SS_OPERATOR_NUM"));
        assertEquals(45.764, row.getDouble("LATITUDE"), 1e-9);
        assertEquals(4.8357, row.getDouble("LONGITUDE"), 1e-9);
    }

    @Test
    public void aTestWithoutServerEndsWithItsErrorInTheRow() throws Exception {
        long started = System.currentTimeMillis();
        JSONObject row = runUdpRoutine("{\"packets\":10}");

        assertEquals(0, echo.received);
        assertEquals(0, row.getInt("UDP_PACKETS_SENT"));
        assertEquals("no UDP server in the test config", row.getString("UDP_ERROR"));
        // The test ends at once; the row still carries the core snapshot.
        assertTrue(row.getLong("TIME") >= started);
        assertEquals("20815", row.getString("SS_OPERATOR_NUM"));
    }
}

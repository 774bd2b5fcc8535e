package app.sdk.core.measurement.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishNotifier;
import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;
import app.threading.PerformTask;

import e.c.a.apikey.ApiKeyParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;
import standin.UdpEcho;

@RunWith(RobolectricTestRunner.class)
public class UdpCollectorTest {

    private UdpEcho echo;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        SdkHelpers.appContext = RuntimeEnvironment.getApplication();
        UdpDatabase.instance = null;
        UdpDatabase.database = null;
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

    private static void useUdpConfig(String test) {
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig("{\"content\":{\"config\":{\"udp\":"
                + "{\"packet_sending_offset_enabled\":false,\"test_completion_method\":1,\"tests\":[" + test + "]}}}}");
    }

    /** Runs the udp routine's event the way the routine engine does and waits for the test to end. */
    private static AnalyticsEvent runUdpEvent() throws InterruptedException {
        AnalyticsEvent event = new AnalyticsEvent("udp", MeasurementType.CORE_X_UDP, true);
        CountDownLatch finished = new CountDownLatch(1);
        ((FinishNotifier) event.measurement).addOnFinishListener(finished::countDown);
        new PerformTask(event).run();
        assertTrue("the UDP test finishes", finished.await(20, TimeUnit.SECONDS));
        return event;
    }

    /** The row that the test reported to .../android/v3/udp. */
    private JSONObject reportedRow() throws Exception {
        assertEquals(1, server.uploads.size());
        assertEquals("udp", server.uploads.get(0).type);
        JSONArray rows = new JSONArray(server.uploads.get(0).body);
        return rows.getJSONObject(rows.length() - 1);
    }

    @Test
    public void packetsGoToTheEchoAndTheRowHoldsWhatCameBack() throws Exception {
        echo.dropEvery = 5;
        useUdpConfig("{\"server\":\"127.0.0.1\",\"port\":" + echo.port()
                + ",\"packets\":10,\"packet_size\":64,\"interval_ms\":5,\"timeout_ms\":1000}");

        runUdpEvent();

        assertEquals(10, echo.received);
        JSONObject row = reportedRow();
        assertEquals("udp", row.getString("NAME"));
        assertEquals(10, row.getInt("UDP_PACKETS_SENT"));
        assertEquals(8, row.getInt("UDP_PACKETS_RECEIVED"));
        assertEquals(20, row.getDouble("UDP_PACKET_LOSS"), 0.01);
        double min = row.getDouble("UDP_RTT_MIN");
        double avg = row.getDouble("UDP_RTT_AVG");
        double max = row.getDouble("UDP_RTT_MAX");
        assertTrue(min >= 0 && min <= avg && avg <= max && max < 1000);
        assertEquals("", row.getString("UDP_ERROR"));
    }

    @Test
    public void aTestWithoutServerEndsWithItsErrorAndSendsNothing() throws Exception {
        useUdpConfig("{\"packets\":10}");

        AnalyticsEvent event = runUdpEvent();

        UdpResult result = (UdpResult) event.measurement.retrieveResult();
        assertNotNull(result.error);
        assertEquals(0, echo.received);
        JSONObject row = reportedRow();
        assertEquals(0, row.getInt("UDP_PACKETS_SENT"));
        assertEquals(result.error, row.getString("UDP_ERROR"));
    }
}

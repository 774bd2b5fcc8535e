package app.sdk.core.measurement.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.UdpEcho;

@RunWith(RobolectricTestRunner.class)
public class UdpCollectorTest {

    private UdpEcho echo;

    @Before
    public void setUp() throws Exception {
        SdkHelpers.appContext = RuntimeEnvironment.getApplication();
        UdpDatabase.instance = null;
        UdpDatabase.database = null;
        echo = new UdpEcho();
    }

    @After
    public void tearDown() {
        echo.stop();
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

    private static Cursor lastRow() {
        Cursor cursor = new UdpCollector().queryRows();
        assertTrue(cursor.moveToLast());
        return cursor;
    }

    @Test
    public void packetsGoToTheEchoAndTheRowHoldsWhatCameBack() throws Exception {
        echo.dropEvery = 5;
        useUdpConfig("{\"server\":\"127.0.0.1\",\"port\":" + echo.port()
                + ",\"packets\":10,\"packet_size\":64,\"interval_ms\":5,\"timeout_ms\":1000}");

        runUdpEvent();

        assertEquals(10, echo.received);
        try (Cursor row = lastRow()) {
            assertEquals("udp", row.getString(row.getColumnIndexOrThrow("name")));
            assertEquals(10, row.getInt(row.getColumnIndexOrThrow("UDP_PACKETS_SENT")));
            assertEquals(8, row.getInt(row.getColumnIndexOrThrow("UDP_PACKETS_RECEIVED")));
            assertEquals(20f, row.getFloat(row.getColumnIndexOrThrow("UDP_PACKET_LOSS")), 0.01f);
            float min = row.getFloat(row.getColumnIndexOrThrow("UDP_RTT_MIN"));
            float avg = row.getFloat(row.getColumnIndexOrThrow("UDP_RTT_AVG"));
            float max = row.getFloat(row.getColumnIndexOrThrow("UDP_RTT_MAX"));
            assertTrue(min >= 0 && min <= avg && avg <= max && max < 1000);
            assertEquals("", row.getString(row.getColumnIndexOrThrow("UDP_ERROR")));
        }
    }

    @Test
    public void aTestWithoutServerEndsWithItsErrorAndSendsNothing() throws Exception {
        useUdpConfig("{\"packets\":10}");

        AnalyticsEvent event = runUdpEvent();

        UdpResult result = (UdpResult) event.measurement.retrieveResult();
        assertNotNull(result.error);
        assertEquals(0, echo.received);
        try (Cursor row = lastRow()) {
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("UDP_PACKETS_SENT")));
            assertEquals(result.error, row.getString(row.getColumnIndexOrThrow("UDP_ERROR")));
        }
    }
}

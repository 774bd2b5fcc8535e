/*
 * Binds to SpeedTestService through its AIDL proxy and runs speed tests that report to a Client
 * callback. The config is written to app storage and names one speed server. Client releases its
 * latch once, either on the JUST_COMPLETED result or on any progress code, so each test waits on
 * done with a timeout. The cases cover a normal run with one failed ping, a radio generation
 * change during latency, no config, an unreachable server, and a client whose callback throws
 * DeadObjectException. Results are checked on the result object, on StandInServer's counters, and
 * in SpeedDatabase's speed table.
 */
package com.raltatia.datacollection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import app.core.config.ConfigSelector;
import app.device.sensor.SpeedDatabase;
import app.helpers.SdkHelpers;
import app.location.SpeedTestCallback;
import app.location.SpeedTestInterface;
import app.location.SpeedTestResult;
import app.speedtest.core.TestState;
import app.telemetry.DefaultTelephonyProvider;
import e.c.a.apikey.ApiKeyParser;
import standin.StandInServer;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A client bound to SpeedTestService runs the speed test against the stand-in server's speed part,
 * which the test's config names as the only server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestServiceTest {

    private Context context;
    private StandInServer server;

    /** Collects what the service sends back; done when the test ends or a progress code arrives. */
    static class Client extends SpeedTestCallback.Stub {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * Every TestState in order of arrival, so tests can check that a phase was reached.
         */
        final List<TestState> states = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile so that values written in callbacks are seen by the test thread after await
         * returns.
         */
        volatile SpeedTestResult result;
        volatile boolean lastHadError;

        @Override
        public void onProgress(int progression) {
            // Any progress call ends the wait. In the no-config case the gate code arrives here
            // and no result follows.
            progress.add(progression);
            done.countDown();
        }

        @Override
        public void onResult(SpeedTestResult result, TestState state) throws RemoteException {
            this.result = result;
            states.add(state);
            // Only the final state releases the latch. Earlier states just add to states and
            // replace result.
            if (state == TestState.JUST_COMPLETED) {
                lastHadError = state.errorHasOccurred();
                done.countDown();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        server = new StandInServer("standin-client", "standin-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void storeConfig(String speedServerUrl) throws Exception {
        // One download and one upload of 400 each keep the run short, and ping_count 3 is what the
        // ping assertions count against.
        String config = "{\"content\":{\"config\":{\"background\":{},\"speedtest\":{\"test_config\":{"
                + "\"download_count\":1,\"wifi_download_count\":1,\"upload_count\":1,\"wifi_upload_count\":1,"
                + "\"download_duration\":400,\"upload_duration\":400,\"ping_count\":3,"
                + "\"download_size\":200000,\"upload_size\":50000,"
                + "\"servers\":[{\"name\":\"stand-in\",\"url\":\"" + speedServerUrl + "\"}]}}}}}";
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        // A config downloaded just now: the config-age gate lets the test through.
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();
        // Makes the selector singleton read the file now, before the service is bound.
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
    }

    private static SpeedTestInterface bind() {
        // setupService creates the service. Wrapping its binder in Stub.Proxy sends each call
        // through Parcel marshalling, as for a remote client.
        SpeedTestService service = Robolectric.setupService(SpeedTestService.class);
        return new SpeedTestInterface.Stub.Proxy(service.onBind(new Intent()));
    }

    @Test
    public void clientGetsProgressAndResultMeasuredOnTheStandIn() throws Exception {
        storeConfig(server.url() + "speed/");
        // The speed part fails this many pings, so with ping_count 3 the success ratio below is 2
        // of 3.
        server.speed.failPings = 1;
        Client client = new Client();

        // false means the result is not saved, per the flag's meaning noted in the last test.
        bind().startTest(false, client);

        assertTrue(client.done.await(60, TimeUnit.SECONDS));
        assertTrue(client.states.contains(TestState.DL_PREPARING));
        assertTrue(client.states.contains(TestState.UL_PREPARING));
        assertFalse(client.lastHadError);
        SpeedTestResult result = client.result;
        assertTrue(result.minMedianLatency >= 0);
        // pings counts every ping the speed part received, the failed one included.
        assertEquals(3, server.speed.pings.get());
        // One of the three pings failed.
        assertEquals(2f / 3, result.httpSuccessRatio, 0.001f);
        // The reported download size cannot exceed what the server actually sent.
        assertTrue(result.downloadFileSize > 0 && result.downloadFileSize <= server.speed.bytesSent.get());
        assertTrue(result.uploadFileSize > 0 && server.speed.bytesReceived.get() > 0);
        assertTrue(result.uploadSpeed > 0);
        // downloadHost is the host of the configured URL.
        assertEquals("127.0.0.1", result.downloadHost);
    }

    @Test
    public void aGenerationSwitchDuringTheLatencyPhaseIsRecordedOnceForThatPhase() throws Exception {
        storeConfig(server.url() + "speed/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The provider keeps its telephony manager for the process; this test's is new.
        DefaultTelephonyProvider.telephonyManager = null;
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Cleared so SpeedDatabase opens again for this test's application.
        SpeedDatabase.instance = null;
        SpeedDatabase.database = null;
        // The phone drops to 3G once the first ping has been answered.
        Thread radio = new Thread(() -> {
            // Busy-waits on the ping counter, so the switch comes only after the first ping has
            // reached the server.
            while (server.speed.pings.get() == 0) {
                Thread.onSpinWait();
            }
            shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
            shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        });
        radio.start();
        Client client = new Client();

        // true saves the result, so a row is written to the speed table.
        bind().startTest(true, client);

        assertTrue(client.done.await(60, TimeUnit.SECONDS));
        // Joined with a timeout so the test cannot hang if no ping ever arrived.
        radio.join(1000);
        String query = "select ST_UNRELIABILITY_LATENCY, ST_UNRELIABILITY_DOWNLOAD, ST_UNRELIABILITY_UPLOAD from speed";
        // The row may appear after done is released, so the table is polled up to 100 times at 100
        // ms.
        for (int i = 0; i < 100 && !hasRow(query); i++) {
            Thread.sleep(100);
        }
        try (Cursor cursor = SpeedDatabase.database.rawQuery(query, null)) {
            assertTrue(cursor.moveToFirst());
            // 4G to 3G, recorded once: download and upload ran on 3G throughout.
            assertEquals(11, cursor.getInt(0));
            assertEquals(0, cursor.getInt(1));
            assertEquals(0, cursor.getInt(2));
        }
    }

    private static boolean hasRow(String query) {
        // getInstance opens the database, so the static database field is set before it is
        // queried.
        SpeedDatabase.getInstance();
        try (Cursor cursor = SpeedDatabase.database.rawQuery(query, null)) {
            return cursor.moveToFirst();
        }
    }

    @Test
    public void withoutADownloadedConfigTheGateCodeComesThroughOnProgress() throws Exception {
        // Nothing is stored here, so there is no downloaded config. The service answers with one
        // negative code on onProgress and never reaches the server.
        Client client = new Client();

        bind().startTest(false, client);

        assertTrue(client.done.await(10, TimeUnit.SECONDS));
        assertEquals(1, client.progress.size());
        assertTrue(client.progress.get(0) < 0);
        assertTrue(client.states.isEmpty());
        assertEquals(0, server.speed.pings.get());
    }

    @Test
    public void anUnreachableServerEndsTheTestInItsErrorState() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port. Closing the socket leaves a port with no listener, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        storeConfig("http://127.0.0.1:" + closedPort + "/speed/");
        Client client = new Client();

        bind().startTest(false, client);

        assertTrue(client.done.await(60, TimeUnit.SECONDS));
        assertTrue(client.lastHadError);
        // The failed run still returns a result, with a download size of 0 and latency of -1.
        assertEquals(0, client.result.downloadFileSize);
        assertEquals(-1, client.result.minMedianLatency);
    }

    @Test
    public void aClientGoneAwayDoesNotStopTheManualRunWhichStoresItsRowAndUploadsNothing() throws Exception {
        storeConfig(server.url() + "speed/");
        // Credentials set behind the key check: an upload would reach the stand-in.
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.dataEndpoint = server.url();
        // Cleared so the row read below comes from this run's database.
        SpeedDatabase.instance = null;
        SpeedDatabase.database = null;
        // Every onResult throws DeadObjectException, as when the client process has died, and the
        // run must carry on regardless.
        SpeedTestCallback goneClient = new Client() {
            @Override
            public void onResult(SpeedTestResult result, TestState state) throws RemoteException {
                throw new android.os.DeadObjectException();
            }
        };

        // The IPC flag is the event's saveResult.
        bind().startTest(true, goneClient);

        // The speed task's finish sends the intensive-transfer OFF broadcast.
        for (int i = 0; i < 600 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().noneMatch(
                intent -> "com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF".equals(intent.getAction())); i++) {
            // Up to 600 waits of 100 ms, about a minute, for the OFF broadcast.
            Thread.sleep(100);
        }
        SpeedDatabase.getInstance();
        try (Cursor cursor = SpeedDatabase.database.rawQuery("select NAME, ST_UPLOAD_BYTES from speed", null)) {
            assertTrue("the speed row was written", cursor.moveToFirst());
            // The run started through the service is named manual, and nonzero upload bytes show
            // the upload phase ran.
            assertEquals("manual", cursor.getString(0));
            assertTrue(cursor.getLong(1) > 0);
        }
        // Even with credentials pointing at StandInServer, no upload arrives for this run.
        assertTrue(server.uploads.isEmpty());
    }
}

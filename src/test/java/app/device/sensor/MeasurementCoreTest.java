package app.device.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;
import com.raltatia.datacollection.measurements.CoreMeasurementListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.telemetry.DefaultTelephonyProvider;
import app.telemetry.DualSimTelephonyProvider;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.DisplayInfoMonitor;
import app.telephony.monitor.ServiceStateMonitor;
import e.c.a.apikey.ApiKeyParser;
import okhttp3.OkHttpClient;
import standin.StandInServer;

/**
 * The "cells" routine on a phone with two SIMs, as the program runs it: the plan of a config with
 * core_enabled, then the routine's alarm fired for each run.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementCoreTest {
    private static final String CONFIG = "{\"content\":{\"config\":{\"background\":{\"core_enabled\":true,"
            + "\"core_delay_standard\":60000,\"core_period_standard\":900000,\"cell_info_updater_method\":0,\"target_dt_delta_interval\":50,"
            + "\"duplicate_threshold_ms\":0,\"core_min_sending_delay_ms\":0,\"core_max_sending_delay_ms\":0}}}}";
    private Application app;
    private TelephonyManager sim1;
    private TelephonyManager sim2;
    private StandInServer server;

    /**
     * A registered LTE cell in MCC 208 with the given MNC and cell id. PCI and TAC are fixed.
     */
    private static CellInfo lteCell(String mnc, int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc(mnc).setCi(ci).setPci(7).setTac(300).build())
                .build();
    }

    /**
     * A SignalStrength holding a single LTE strength with the given RSRP.
     */
    private static SignalStrength lteSignal(int rsrp) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // The providers cache their managers for the process; this test's phone replaces them.
        DefaultTelephonyProvider.telephonyManager = null;
        DefaultTelephonyProvider.telephonyManagers.clear();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        sim1 = Shadow.newInstanceOf(TelephonyManager.class);
        sim2 = Shadow.newInstanceOf(TelephonyManager.class);
        // Index 0 is the default manager, and 1 and 2 are the managers for subscriptions 1 and 2.
        // The default and sim1 share 20801, and sim2 has 20810.
        TelephonyManager[] managers = {phone, sim1, sim2};
        String[] operators = {"20801", "20801", "20810"};
        for (int i = 0; i < managers.length; i++) {
            ShadowTelephonyManager shadow = shadowOf(managers[i]);
            shadow.setTelephonyManagerForSubscriptionId(1, sim1);
            shadow.setTelephonyManagerForSubscriptionId(2, sim2);
            shadow.setNetworkOperator(operators[i]);
            shadow.setSimOperator(operators[i]);
            shadow.setSimOperatorName("Operator " + operators[i]);
            shadow.setSimCountryIso("fr");
            shadow.setServiceState(ServiceStateBuilder.newBuilder()
                    .setOperatorName("Operator " + operators[i], "Op" + i, operators[i]).build());
            // -90 - i gives -90, -91 and -92. The rows expect -91 and -92, the values of the two
            // per-subscription managers.
            shadow.setSignalStrength(lteSignal(-90 - i));
        }
        // Only the default manager reports cells. The rows expect 1111 for the first SIM and 2222
        // for the second.
        shadowOf(phone).setAllCellInfo(Arrays.asList(lteCell("01", 1111), lteCell("10", 2222)));
        // The shadowed SubscriptionManager must be the one the dual-SIM provider holds when that
        // provider is in use, otherwise the active list would not reach it.
        SubscriptionManager subscriptions = TelephonyProviderHolder.telephonyProvider instanceof DualSimTelephonyProvider
                ? ((DualSimTelephonyProvider) TelephonyProviderHolder.telephonyProvider).subscriptionList.subscriptionManager
                : app.getSystemService(SubscriptionManager.class);
        // Subscription 1 in slot 0 and subscription 2 in slot 1 give SB_ID i + 1 and SB_SLOT_INDEX
        // i for row i.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("208").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("208").setMnc("10").buildSubscriptionInfo());
        // Emptying the table lets each test's row counts start from zero.
        MeasurementStore.getInstance().getDatabase().delete("composite_measurements", null, null);
        SystemRunner.startPlan(app, CONFIG);
        // The screen comes on: the "cells" routine sets its alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The tests cannot fire the cells alarm until it exists, so setUp fails if jobs stop
        // before it appears.
        assertTrue(SystemRunner.runJobsUntil(app, null, () -> SystemRunner.alarmNames(app).contains("cells")));
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes off: the routine is interrupted and its monitors stop, so that the next
        // test's plan starts them on its own SIMs.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SystemRunner.runJobsUntil(app, null, () -> !DisplayInfoMonitor.SingletonHolder.INSTANCE.running.get());
        if (server != null) {
            // The shared client with the redirect interceptor is dropped before the server stops,
            // so later code does not send requests to it.
            SdkHelpers.httpClient = null;
            server.stop();
        }
    }

    /**
     * Rows come back in insertion order by _id, so within a run, position i is SIM i.
     */
    private static Cursor rows(String columns) {
        return MeasurementStore.getInstance().getDatabase()
                .rawQuery("select " + columns + " from composite_measurements order by _id", null);
    }

    /**
     * A null where counts every row.
     */
    private static long count(String where) {
        return DatabaseUtils.queryNumEntries(MeasurementStore.getInstance().getDatabase(), "composite_measurements", where);
    }

    /**
     * Fires the "cells" alarm and runs the routine job it schedules, as the system does, until
     * the run is done.
     */
    private void runCells(BooleanSupplier done) throws Exception {
        // runJobsUntil runs the routine's jobs and returns false if done never becomes true, which
        // fails the test with the message.
        SystemRunner.fireAlarm(app, "cells");
        assertTrue("the run did not finish", SystemRunner.runJobsUntil(app, RoutineManagerJobService.class, done));
    }

    @Test
    public void oneRunWritesACompositeRowPerSim() throws Exception {
        // One run writes two rows, one per SIM.
        runCells(() -> count(null) == 2);

        Cursor rows = rows("name, TIME, LTE_CI, LTE_RSRP, SS_OPERATOR_NUM, NETWORK_ID, SCREEN_ON, WIFI_ON, SB_ACTIVE_COUNT, ANDROID_SDK,"
                + " SB_ID, SB_SLOT_INDEX");
        assertEquals(2, rows.getCount());
        int[] cellIds = {1111, 2222};
        int[] rsrp = {-91, -92};
        String[] operators = {"20801", "20810"};
        rows.moveToFirst();
        // The first row's TIME is compared with every row, so both rows of a run share one
        // timestamp.
        long time = rows.getLong(1);
        for (int i = 0; i < 2; i++) {
            rows.moveToPosition(i);
            assertEquals("cells", rows.getString(0));
            assertEquals(time, rows.getLong(1));
            assertEquals(cellIds[i], rows.getInt(2));
            assertEquals(rsrp[i], rows.getInt(3));
            assertEquals(operators[i], rows.getString(4));
            assertEquals(operators[i], rows.getString(5));
            // SCREEN_ON is 1 from setUp's broadcast, SB_ACTIVE_COUNT is 2 from the two
            // subscriptions, and 35 is the SDK level the test runs on.
            assertEquals(1, rows.getInt(6));
            assertEquals(1, rows.getInt(7));
            assertEquals(2, rows.getInt(8));
            assertEquals(35, rows.getInt(9));
            assertEquals(i + 1, rows.getInt(10));
            assertEquals(i, rows.getInt(11));
        }
        rows.close();
    }

    @Test
    public void monitoredChangesReachTheNextRow() throws Exception {
        runCells(() -> count(null) == 2);
        // The plan started the routine's monitors; they listen per SIM on their threads.
        shadowOf(sim1).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA));
        shadowOf(sim2).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        shadowOf(sim2).setServiceState(ServiceStateBuilder.newBuilder().setOperatorName("Roamed", "R", "23415").build());
        // Idling the monitors' handler threads delivers the new display info and service state
        // before the second run reads them.
        shadowOf(DisplayInfoMonitor.SingletonHolder.INSTANCE.handlerThread.getLooper()).idle();
        shadowOf(ServiceStateMonitor.SingletonHolder.INSTANCE.handlerThread.getLooper()).idle();

        runCells(() -> count(null) == 4);

        Cursor rows = rows("SS_OPERATOR_NUM, DISPLAY_OVERRIDE_NETWORK_TYPE_INT");
        assertEquals(4, rows.getCount());
        // Rows 2 and 3 come from the second run. sim1 keeps 20801 with LTE_CA, and sim2 reports
        // the roamed 23415 with NR_NSA.
        rows.moveToPosition(2);
        assertEquals("20801", rows.getString(0));
        assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA, rows.getInt(1));
        rows.moveToPosition(3);
        assertEquals("23415", rows.getString(0));
        assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, rows.getInt(1));
        rows.close();
    }

    @Test
    public void uploadedRowsAreFoldedIntoTheDayAndHourAggregates() throws Exception {
        // Behind the key check: the credentials point the uploads at the stand-in.
        server = new StandInServer("standin-client", "standin-secret");
        // Every request from the shared client goes through the server's redirect interceptor.
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.dataEndpoint = server.url();
        // The aggregate tables are emptied so that the sums below count only this test's rows.
        for (String table : new String[]{"network_type_day", "network_type_hour", "data_use_day", "data_use_hour"}) {
            MeasurementStore.getInstance().getDatabase().delete(table, null, null);
        }
        runCells(() -> count(null) == 2);
        // Each SIM's row of the run carries the device's 1000 bytes received over the cell.
        MeasurementStore.database.execSQL("update composite_measurements set DT_DELTA_RX_BYTES_CELL = 1000");

        // The next run's event sends the stored rows first; the sent rows are folded in and deleted.
        runCells(() -> count("DT_DELTA_RX_BYTES_CELL = 1000") == 0 && count(null) == 2);

        // Each of the two uploaded rows counts once in the network type aggregates, giving a sum
        // of 2.
        for (String table : new String[]{"network_type_day", "network_type_hour"}) {
            Cursor aggregate = MeasurementStore.database.rawQuery("select sum(count) from " + table, null);
            aggregate.moveToFirst();
            assertEquals(table, 2, aggregate.getInt(0));
            aggregate.close();
        }
        // The sum is 1000 rather than 2000: the two rows of one run add the device's received
        // bytes only once.
        for (String table : new String[]{"data_use_day", "data_use_hour"}) {
            Cursor dataUse = MeasurementStore.database.rawQuery("select sum(DT_DELTA_RX_BYTES_CELL) from " + table, null);
            dataUse.moveToFirst();
            assertEquals(table, 1000, dataUse.getLong(0));
            dataUse.close();
        }
    }

    @Test
    public void aBoundMessengerClientGetsEachCoreResult() throws Exception {
        Intent intent = new Intent(app, CoreMeasurementListenerService.class);
        CoreMeasurementListenerService service = Robolectric.buildService(CoreMeasurementListenerService.class, intent).create().get();
        // Robolectric answers bindService for this component with the binder of the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreMeasurementListenerService.class), service.onBind(intent));
        final List<Messenger> bound = new ArrayList<>();
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(new Messenger(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which adds the service's Messenger to bound.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> received = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        });
        // Message what 1 carries the client Messenger in replyTo. After the run, exactly one
        // message with what 3 is expected.
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        bound.get(0).send(register);
        shadowOf(Looper.getMainLooper()).idle();

        // The done check idles the main looper itself, because the client's handler only receives
        // messages on that looper.
        runCells(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !received.isEmpty();
        });

        assertEquals(Collections.singletonList(3), received);
        // The service was built through Robolectric rather than started by the system, so it is
        // destroyed by hand.
        service.onDestroy();
    }
}

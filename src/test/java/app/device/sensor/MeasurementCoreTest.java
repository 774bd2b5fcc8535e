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

import com.raltatia.datacollection.measurements.CoreMeasurementListenerService;

import org.json.JSONObject;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.config.ConfigGroup;
import app.core.config.ConfigSelector;
import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.routine.RoutineManager;
import app.telemetry.DefaultTelephonyProvider;
import app.telemetry.DualSimTelephonyProvider;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.Monitor;
import app.telephony.monitor.TelephonyMonitor;

/**
 * The "cells" routine's measurement on a phone with two SIMs, run by the routine engine
 * (RoutineManager.runMeasurement with an AnalyticsEvent of type CORE).
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementCoreTest {
    private Application app;
    private TelephonyManager sim1;
    private TelephonyManager sim2;
    private final List<Monitor> started = new ArrayList<>();

    private static CellInfo lteCell(String mnc, int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc(mnc).setCi(ci).setPci(7).setTac(300).build())
                .build();
    }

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
            shadow.setSignalStrength(lteSignal(-90 - i));
        }
        shadowOf(phone).setAllCellInfo(Arrays.asList(lteCell("01", 1111), lteCell("10", 2222)));
        ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig =
                new ConfigGroup(new JSONObject().put("cell_info_updater_method", 0).put("target_dt_delta_interval", 50));
        SubscriptionManager subscriptions = TelephonyProviderHolder.telephonyProvider instanceof DualSimTelephonyProvider
                ? ((DualSimTelephonyProvider) TelephonyProviderHolder.telephonyProvider).subscriptionInfo.subscriptionManager
                : app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("208").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("208").setMnc("10").buildSubscriptionInfo());
        MeasurementStore.getInstance().getDatabase().delete("composite_measurements", null, null);
    }

    @After
    public void tearDown() {
        for (Monitor monitor : started) {
            monitor.stop();
        }
    }

    /**
     * Runs the measurement as the routine engine runs a routine's instruction, and waits for its
     * finish.
     */
    private MeasurementCore runCells(long time) throws InterruptedException {
        AnalyticsEvent event = new AnalyticsEvent("cells", MeasurementType.CORE, true);
        event.time = time;
        MeasurementCore core = (MeasurementCore) event.measurement;
        final CountDownLatch finished = new CountDownLatch(1);
        core.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        RoutineManager.Holder.INSTANCE.runMeasurement(event);
        assertTrue("the composite result was not published", finished.await(20, TimeUnit.SECONDS));
        return core;
    }

    private static Cursor rows(String columns) {
        return MeasurementStore.getInstance().getDatabase()
                .rawQuery("select " + columns + " from composite_measurements order by _id", null);
    }

    @Test
    public void oneRunWritesACompositeRowPerSim() throws Exception {
        runCells(1700000000000L);

        Cursor rows = rows("name, TIME, LTE_CI, LTE_RSRP, SS_OPERATOR_NUM, NETWORK_ID, SCREEN_ON, WIFI_ON, SB_ACTIVE_COUNT, ANDROID_SDK");
        assertEquals(2, rows.getCount());
        int[] cellIds = {1111, 2222};
        int[] rsrp = {-91, -92};
        String[] operators = {"20801", "20810"};
        for (int i = 0; i < 2; i++) {
            rows.moveToPosition(i);
            assertEquals("cells", rows.getString(0));
            assertEquals(1700000000000L, rows.getLong(1));
            assertEquals(cellIds[i], rows.getInt(2));
            assertEquals(rsrp[i], rows.getInt(3));
            assertEquals(operators[i], rows.getString(4));
            assertEquals(operators[i], rows.getString(5));
            assertEquals(1, rows.getInt(6));
            assertEquals(1, rows.getInt(7));
            assertEquals(2, rows.getInt(8));
            assertEquals(35, rows.getInt(9));
        }
        rows.close();
    }

    @Test
    public void monitoredChangesReachTheNextRow() throws Exception {
        MeasurementCore core = runCells(1700000000000L);
        // The engine starts the routine's required monitors; they listen per SIM on their threads.
        for (Monitor monitor : core.getRequiredListeners()) {
            monitor.start();
            started.add(monitor);
            shadowOf(((TelephonyMonitor) monitor).handlerThread.getLooper()).idle();
        }
        assertEquals(3, started.size());
        shadowOf(sim2).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        shadowOf(sim2).setServiceState(ServiceStateBuilder.newBuilder().setOperatorName("Roamed", "R", "23415").build());

        runCells(1700000015000L);

        Cursor rows = rows("SS_OPERATOR_NUM, DISPLAY_OVERRIDE_NETWORK_TYPE_INT");
        assertEquals(4, rows.getCount());
        rows.moveToPosition(3);
        assertEquals("23415", rows.getString(0));
        assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, rows.getInt(1));
        rows.close();
    }

    @Test
    public void uploadedRowsAreFoldedIntoTheDayAndHourAggregates() throws Exception {
        for (String table : new String[]{"network_type_day", "network_type_hour", "data_use_day", "data_use_hour"}) {
            MeasurementStore.getInstance().getDatabase().delete(table, null, null);
        }
        long now = System.currentTimeMillis();
        MeasurementCore core = runCells(now);
        Cursor ids = rows("min(_id), max(_id)");
        ids.moveToFirst();
        int min = ids.getInt(0);
        int max = ids.getInt(1);
        ids.close();
        // Each SIM's row saw 1000 bytes received over the cell.
        MeasurementStore.database.execSQL("update composite_measurements set DT_DELTA_RX_BYTES_CELL = 1000");

        core.deleteRows(min, max);

        assertEquals(0, rows("_id").getCount());
        for (String table : new String[]{"network_type_day", "network_type_hour"}) {
            Cursor aggregate = MeasurementStore.database.rawQuery("select sum(count) from " + table, null);
            aggregate.moveToFirst();
            assertEquals(table, 2, aggregate.getInt(0));
            aggregate.close();
        }
        Cursor dataUse = MeasurementStore.database.rawQuery("select period, DT_DELTA_RX_BYTES_CELL from data_use_hour", null);
        assertEquals(1, dataUse.getCount());
        dataUse.moveToFirst();
        assertEquals(now / 3600000L * 3600000L, dataUse.getLong(0));
        assertEquals(2000, dataUse.getLong(1));
        dataUse.close();
    }

    @Test
    public void aBoundMessengerClientGetsEachCoreResult() throws Exception {
        Intent intent = new Intent(app, CoreMeasurementListenerService.class);
        CoreMeasurementListenerService service = Robolectric.buildService(CoreMeasurementListenerService.class, intent).create().get();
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
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> received = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        });
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        bound.get(0).send(register);
        shadowOf(Looper.getMainLooper()).idle();

        runCells(1700000030000L);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(3), received);
        service.onDestroy();
    }
}

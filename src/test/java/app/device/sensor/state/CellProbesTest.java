/*
 * Checks how the cell probes read a dual-SIM phone under Robolectric. setUp empties the telephony
 * provider's cached managers and builds the default manager plus one manager per subscription id
 * (1 and 2), with operators 20801 and 20810. It adds one shared cell list holding two registered
 * LTE cells and two matching active subscriptions. The tests check that CellTowerProbe pairs each
 * SIM's manager with the cell whose MNC matches, that a CELL_SCAN event writes one cell_scan row
 * per cell, and that with updater method 1 a cell reply arriving after the wait does not change
 * the cells CellInfoFetcher already returned.
 */
package app.device.sensor.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.core.config.ConfigGroup;
import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.model.LooperProvider;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.DefaultTelephonyProvider;
import app.telemetry.DualSimTelephonyProvider;
import app.telemetry.TelephonyProviderHolder;

/**
 * Two SIMs, each serving from its own LTE cell, as the phone's telephony and subscription
 * managers report them.
 */
@RunWith(RobolectricTestRunner.class)
public class CellProbesTest {
    /**
     * The two per-subscription managers; they are the keys of the probe's map of results.
     */
    private TelephonyManager sim1;
    private TelephonyManager sim2;

    /**
     * All cells share MCC 208, PCI 7, TAC 300 and RSRP -95; only the MNC and CI differ. MNC "10"
     * with MCC 208 gives the 20810 operator of SIM 2.
     */
    private static CellInfo lteCell(String mnc, int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc(mnc).setCi(ci).setPci(7).setTac(300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // The providers cache their managers for the process; this test's phone replaces them.
        DefaultTelephonyProvider.telephonyManager = null;
        DefaultTelephonyProvider.telephonyManagers.clear();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Made with Shadow.newInstanceOf rather than taken from the application, so they are
        // distinct from the default manager.
        sim1 = Shadow.newInstanceOf(TelephonyManager.class);
        sim2 = Shadow.newInstanceOf(TelephonyManager.class);
        // Registered on the default manager, so asking it for subscription 1 or 2 returns sim1 or
        // sim2.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(1, sim1);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(2, sim2);
        TelephonyManager[] managers = {phone, sim1, sim2};
        String[] operators = {"20801", "20801", "20810"};
        // Every manager, the SIM ones included, gets the same subscription map, so a lookup from
        // any manager returns the same objects. By index: the default manager and sim1 get 20801,
        // sim2 gets 20810.
        for (int i = 0; i < managers.length; i++) {
            shadowOf(managers[i]).setTelephonyManagerForSubscriptionId(1, sim1);
            shadowOf(managers[i]).setTelephonyManagerForSubscriptionId(2, sim2);
            shadowOf(managers[i]).setNetworkOperator(operators[i]);
            shadowOf(managers[i]).setSimOperator(operators[i]);
            shadowOf(managers[i]).setSimOperatorName("Operator " + operators[i]);
            shadowOf(managers[i]).setSimCountryIso("fr");
        }
        // Robolectric keeps one cell list for every manager: each SIM must pick its own
        // operator's serving cell from it.
        shadowOf(phone).setAllCellInfo(Arrays.asList(lteCell("01", 1111), lteCell("10", 2222)));
        // Updater method 0 for most tests; the last test switches to 1, where the reply comes
        // through a callback.
        ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig =
                new ConfigGroup(new JSONObject().put("cell_info_updater_method", 0));
        // When the provider is a DualSimTelephonyProvider, its own SubscriptionManager is shadowed
        // so it sees these subscriptions; otherwise the application's manager is used.
        SubscriptionManager subscriptions = TelephonyProviderHolder.telephonyProvider instanceof DualSimTelephonyProvider
                ? ((DualSimTelephonyProvider) TelephonyProviderHolder.telephonyProvider).subscriptionList.subscriptionManager
                : app.getSystemService(SubscriptionManager.class);
        // Ids 1 and 2 match the managers registered above, in slots 0 and 1, and their MNCs match
        // the cells.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("208").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("208").setMnc("10").buildSubscriptionInfo());
    }

    @Test
    public void cellTowerGivesEachSimItsOwnServingCell() {
        CellTowerProbe probe = new CellTowerProbe();
        // Called with no event; the results come back from getTelephonyResults, keyed by manager.
        probe.perform(null);
        Map<TelephonyManager, MeasurementOutput> bySim = probe.getTelephonyResults();

        // One entry for each of the two active subscriptions.
        assertEquals(2, bySim.size());
        ContentValues first = bySim.get(sim1).fillContentValues(new ContentValues());
        ContentValues second = bySim.get(sim2).fillContentValues(new ContentValues());
        // For sim2, operator 20810 gives MNC 10 and so cell 2222, stored as the integer 10 in
        // LTE_MNC; NETWORK_ID keeps the operator string.
        assertEquals(1111, first.get("LTE_CI"));
        assertEquals(2222, second.get("LTE_CI"));
        assertEquals(10, second.get("LTE_MNC"));
        assertEquals("20810", second.get("NETWORK_ID"));
        assertTrue(((String) second.get("CELLS_INFO")).contains("\"ci\":2222"));
    }

    @Test
    public void cellScanStoresOneRowPerCell() {
        AnalyticsEvent event = new AnalyticsEvent("scan", MeasurementType.CELL_SCAN, true);
        // A fixed event time, so the TIME column can be compared exactly.
        event.time = 1700000000000L;
        event.measurement.perform(event);

        Cursor rows = MeasurementStore.getInstance().getDatabase()
                .rawQuery("select TIME, NETWORK_ID, CELL_TYPE, CELL_INFO from cell_scan", null);
        // Two rows for the two cells in the list; the first is cell 1111 on 20801, typed "lte".
        assertEquals(2, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals(1700000000000L, rows.getLong(0));
        assertEquals("20801", rows.getString(1));
        assertEquals("lte", rows.getString(2));
        assertTrue(rows.getString(3).contains("\"ci\":1111"));
        rows.close();
    }

    @Test
    public void aCellReplyAfterTheWaitLeavesTheReturnedCellsAlone() throws Exception {
        ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig =
                new ConfigGroup(new JSONObject().put("cell_info_updater_method", 1));
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The callback would deliver only cell 3333, unlike the two cells in the shared list.
        shadowOf(phone).setCallbackCellInfos(Arrays.asList(lteCell("01", 3333)));
        // The system holds the reply back until the two-second wait has given up.
        List<Runnable> replies = new ArrayList<>();
        // replies::add is given as the fourth argument: the reply that the fetcher hands to it is
        // kept in the list instead of running.
        CellInfoFetcher fetcher = new CellInfoFetcher(SdkHelpers.appContext, ProcessEnvironment.getInstance(),
                PermissionsChecker.Holder.instance, replies::add, new LooperProvider(),
                ConfigSelector.InstanceHolder.instance.remoteConfig);
        // This returns after its wait with the two cells from the shared list, not the callback's
        // single cell.
        List<CellInfo> cells = fetcher.fetchCellInfo(phone);
        assertEquals(1, replies.size());
        // Running the held reply late must leave the list already returned at two entries, with
        // 1111 first.
        replies.get(0).run();

        assertEquals(2, cells.size());
        assertTrue(cells.get(0).toString().contains("1111"));
    }
}

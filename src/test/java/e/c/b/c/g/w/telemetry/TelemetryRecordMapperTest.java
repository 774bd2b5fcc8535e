/*
 * Checks that TelemetryRecordMapper turns a TelemetrySnapshot and its nested state groups into one
 * flat map keyed by column name. Booleans arrive as Integer 1 or 0, and ints, longs, doubles and
 * strings pass through unchanged. A nested field that was never set writes no key at all. The
 * top-level keys are always present and are null when unset. One test fills every group and checks
 * each column; the other checks which keys an empty or partly filled snapshot yields.
 */
package e.c.b.c.g.w.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import sdk.core.data.collection.snapshot.model.DataTrafficStats;
import sdk.core.data.collection.snapshot.model.DisplayState;
import sdk.core.data.collection.snapshot.model.EsimState;
import sdk.core.data.collection.snapshot.model.PublicIpState;
import sdk.core.data.collection.snapshot.model.SignalStrengthState;
import sdk.core.data.collection.snapshot.model.TelemetrySnapshot;

public class TelemetryRecordMapperTest {

    /**
     * The exact key set of an empty snapshot's record, each key with a null value; a top-level
     * column added to the mapper must be added here or the second test fails.
     */
    private static final Set<String> TOP_LEVEL_KEYS = new HashSet<>(Arrays.asList(
            "_id", "TIME", "NAME", "ANDROID_SDK", "APP_VRS_CODE", "CLIENT_VRS_CODE", "DC_VRS_CODE",
            "DB_VRS_CODE", "REPORT_CONFIG_REVISION", "REPORT_CONFIG_ID", "CONFIG_HASH", "COHORT_ID",
            "NETWORK_CONNECTION_TYPE"));

    /**
     * Casts toRecord's result to a string-keyed map so the assertions can look values up by
     * column; the generic cast cannot be checked at run time, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(TelemetrySnapshot snapshot) {
        return (Map<String, Object>) new TelemetryRecordMapper().toRecord(snapshot);
    }

    /**
     * Sets at least one field in every group and checks it under its prefixed column;
     * assertEquals(1, ...) only passes if the mapper yields Integer 1, not Boolean true.
     */
    @Test
    public void fullSnapshotFlattensEveryGroup() {
        TelemetrySnapshot s = new TelemetrySnapshot();
        // The id and time are compared as Long, so the mapper must keep them as long; an Integer 7
        // would not equal 7L.
        s.setId(7L);
        s.setTime(1700000000000L);
        s.setAndroidVrs("15");
        s.setAppVrsCode("412");
        s.setClientVrsCode("3029000");
        s.setCellsInfo("[cells]");
        s.setExperimental("{x}");

        TelemetrySnapshot.MobileDataState mobileData = new TelemetrySnapshot.MobileDataState();
        mobileData.setDataEnabled(true);
        mobileData.setPreferredNetworkMode(33);
        s.setMobileDataState(mobileData);
        TelemetrySnapshot.SubscriptionState ss = new TelemetrySnapshot.SubscriptionState();
        ss.setRoaming(true);
        ss.setUsingCarrierAggregation(false);
        ss.setUpdateTime(5L);
        s.setSubscriptionState(ss);
        TelemetrySnapshot.PermissionState ps = new TelemetrySnapshot.PermissionState();
        // The negative value comes back as -1 under PM_ACCESS_FINE_LOCATION, so the permission int
        // is copied as is rather than folded into a 1/0 flag.
        ps.setFineLocation(-1);
        s.setPermissionState(ps);
        TelemetrySnapshot.LocationState loc = new TelemetrySnapshot.LocationState();
        loc.setLatitude(52.5);
        loc.setLongitude(13.4);
        loc.setMockingEnabled(false);
        loc.setProvider("gps");
        s.setLocationState(loc);
        TelemetrySnapshot.LocationSettings ls = new TelemetrySnapshot.LocationSettings();
        ls.setEnabled(true);
        s.setLocationSettings(ls);
        TelemetrySnapshot.SubscriptionBank sb = new TelemetrySnapshot.SubscriptionBank();
        sb.setDataSim(true);
        sb.setVoiceSim(true);
        sb.setSlotIndex(1);
        s.setSubscriptionBank(sb);
        TelemetrySnapshot.TelephonyState ts = new TelemetrySnapshot.TelephonyState();
        ts.setNetworkName("net");
        ts.setNetworkNameSim("sim");
        ts.setNetworkRoaming(false);
        s.setTelephonyState(ts);
        TelemetrySnapshot.AppState app = new TelemetrySnapshot.AppState();
        app.setDeviceIdle(true);
        app.setAppStandbyBucket(10);
        s.setAppState(app);
        TelemetrySnapshot.WifiInfo wf = new TelemetrySnapshot.WifiInfo();
        wf.setSsid("home");
        wf.set80211mc(true);
        wf.setWifiOn(true);
        s.setWifiInfo(wf);
        TelemetrySnapshot.DhcpInfo dhcp = new TelemetrySnapshot.DhcpInfo();
        // The gateway int is asserted unchanged under DHCP_GATEWAY, so the mapper does no address
        // formatting.
        dhcp.setGateway(16885952);
        s.setDhcpInfo(dhcp);
        TelemetrySnapshot.NetworkCapabilities nc = new TelemetrySnapshot.NetworkCapabilities();
        nc.setNotMetered(false);
        nc.setTransportWifi(true);
        nc.setDownstreamBandwidthKbps(30000);
        s.setNetworkCapabilities(nc);
        TelemetrySnapshot.BatteryState bt = new TelemetrySnapshot.BatteryState();
        bt.setLevel(45);
        bt.setScale(100);
        bt.setPresent(true);
        s.setBatteryState(bt);
        TelemetrySnapshot.GsmCellInfo gsm = new TelemetrySnapshot.GsmCellInfo();
        gsm.setCid(11);
        gsm.setDbm(-90);
        s.setGsmCellInfo(gsm);
        // Cell-info RSRQ (-10) and LteSignalState RSRQ (-12) are given different values, so a swap
        // between CS_LTE_RSRQ and LTE_RSRQ fails the test; the CDMA dBm pair (-80 cell, -75
        // signal) does the same for CS_CDMA_DBM and CDMA_DBM.
        TelemetrySnapshot.LteCellInfo lte = new TelemetrySnapshot.LteCellInfo();
        lte.setRsrq(-10);
        s.setLteCellInfo(lte);
        TelemetrySnapshot.CdmaCellInfo cdma = new TelemetrySnapshot.CdmaCellInfo();
        cdma.setDbm(-80);
        s.setCdmaCellInfo(cdma);
        TelemetrySnapshot.WcdmaCellInfo wcdma = new TelemetrySnapshot.WcdmaCellInfo();
        wcdma.setPsc(300);
        s.setWcdmaCellInfo(wcdma);
        TelemetrySnapshot.SimCarrierInfo carrier = new TelemetrySnapshot.SimCarrierInfo();
        carrier.setCarrierName("carrier");
        s.setSimCarrierInfo(carrier);
        TelemetrySnapshot.LteSignalState lteSignal = new TelemetrySnapshot.LteSignalState();
        lteSignal.setRsrq(-12);
        s.setLteSignalState(lteSignal);
        TelemetrySnapshot.ScreenState screen = new TelemetrySnapshot.ScreenState();
        screen.setLocked(false);
        s.setScreenState(screen);
        EsimState esim = new EsimState();
        esim.setEnabled(true);
        esim.setDefaultEuiccCardId(2);
        s.setEsimState(esim);
        SignalStrengthState signal = new SignalStrengthState();
        signal.setCdmaDbm(-75);
        signal.setStringValue("ss");
        s.setSignalStrengthState(signal);
        DisplayState display = new DisplayState();
        display.setOverrideNetworkTypeInt(5);
        s.setDisplayState(display);
        PublicIpState ip = new PublicIpState();
        ip.setIps("1.2.3.4,::1");
        s.setPublicIpState(ip);
        // Per-interval counters map to DT_DELTA_* columns and totals to DT_TOT_*; the interval
        // itself lands in DT_DELTA_INTERVAL.
        DataTrafficStats dt = new DataTrafficStats();
        dt.setTxBytesWifi(100L);
        dt.setTotTxBytesWifi(9000L);
        dt.setInterval(60);
        s.setDataTrafficStats(dt);

        Map<String, Object> r = map(s);

        assertEquals(7L, r.get("_id"));
        assertEquals(1700000000000L, r.get("TIME"));
        assertEquals("15", r.get("ANDROID_VRS"));
        assertEquals("412", r.get("APP_VRS_CODE"));
        assertEquals("3029000", r.get("CLIENT_VRS_CODE"));
        assertEquals("[cells]", r.get("CELLS_INFO"));
        assertEquals("{x}", r.get("EXPERIMENTAL"));
        assertEquals(1, r.get("DATA_ENABLED"));
        assertEquals(33, r.get("PREFERRED_NETWORK_MODE"));
        // SS_IS_MANUAL is never set yet reads 0, so a present SubscriptionState always writes this
        // flag; SS_STATE, also unset, writes no key.
        assertEquals(0, r.get("SS_IS_MANUAL"));
        assertEquals(1, r.get("SS_ROAMING"));
        assertEquals(0, r.get("SS_IS_USING_CARRIER_AGGREGATION"));
        assertEquals(5L, r.get("SS_UPDATE_TIME"));
        // Unset nested fields are absent rather than present with null, unlike the top-level keys.
        assertFalse(r.containsKey("SS_STATE"));
        assertEquals(-1, r.get("PM_ACCESS_FINE_LOCATION"));
        assertEquals(52.5, r.get("LATITUDE"));
        assertEquals(13.4, r.get("LONGITUDE"));
        assertEquals(0, r.get("LOC_MOCKING_ENABLED"));
        assertEquals("gps", r.get("LOC_PROVIDER"));
        assertFalse(r.containsKey("ALTITUDE"));
        assertEquals(1, r.get("LOC_ENABLED"));
        assertEquals(1, r.get("SB_IS_DATA_SIM"));
        assertEquals(1, r.get("SB_IS_VOICE_SIM"));
        assertEquals(1, r.get("SB_SLOT_INDEX"));
        assertFalse(r.containsKey("SB_IS_SMS_SIM"));
        assertEquals("net", r.get("NETWORK_NAME"));
        assertEquals("sim", r.get("NETWORK_NAME_SIM"));
        assertEquals(0, r.get("IS_NETWORK_ROAMING"));
        assertEquals(1, r.get("IS_DEVICE_IDLE"));
        assertEquals(10, r.get("APP_STANDBY_BUCKET"));
        assertEquals("home", r.get("WF_SSID"));
        assertEquals(1, r.get("WF_80211MC"));
        assertEquals(1, r.get("WIFI_ON"));
        assertEquals(16885952, r.get("DHCP_GATEWAY"));
        assertEquals(0, r.get("NC_IS_NOT_METERED"));
        assertEquals(1, r.get("NC_IS_TRANSPORT_WIFI"));
        assertEquals(30000, r.get("NC_DOWNSTREAM_BANDWIDTH_KBPS"));
        assertEquals(45, r.get("BT_LEVEL"));
        assertEquals(100, r.get("BT_SCALE"));
        assertEquals(1, r.get("BT_PRESENT"));
        assertEquals(11, r.get("GSM_CID"));
        assertEquals(-90, r.get("CS_GSM_DBM"));
        assertEquals(-10, r.get("CS_LTE_RSRQ"));
        assertEquals(-12, r.get("LTE_RSRQ"));
        assertEquals(-80, r.get("CS_CDMA_DBM"));
        assertEquals(-75, r.get("CDMA_DBM"));
        assertEquals(300, r.get("WCDMA_PSC"));
        assertEquals("carrier", r.get("SIM_CARRIER_NAME"));
        assertEquals(0, r.get("SCREEN_LOCKED"));
        assertEquals(1, r.get("IS_ESIM_ENABLED"));
        assertEquals(2, r.get("ESIM_CARD_ID_FOR_DEFAULT_EUICC"));
        assertEquals("ss", r.get("SIGNAL_STRENGTH_STRING"));
        assertEquals(5, r.get("DISPLAY_OVERRIDE_NETWORK_TYPE_INT"));
        assertEquals("1.2.3.4,::1", r.get("LAST_PUBLIC_IPS"));
        assertEquals(100L, r.get("DT_DELTA_TX_BYTES_WIFI"));
        assertEquals(9000L, r.get("DT_TOT_TX_BYTES_WIFI"));
        assertEquals(60, r.get("DT_DELTA_INTERVAL"));
    }

    /**
     * An all-null snapshot yields only the top-level keys, all null; a partly filled one adds only
     * the keys its set fields earn.
     */
    @Test
    public void nullsLeaveOnlyTheTopLevelKeys() {
        Map<String, Object> empty = map(new TelemetrySnapshot());
        // The key set is compared exactly, so any key written for a null group fails here.
        assertEquals(TOP_LEVEL_KEYS, empty.keySet());
        for (Object value : empty.values()) {
            assertNull(value);
        }

        // A fix with one coordinate writes no location key; a subscription state writes its two
        // non-null flags even when the rest of it is empty.
        TelemetrySnapshot s = new TelemetrySnapshot();
        TelemetrySnapshot.LocationState loc = new TelemetrySnapshot.LocationState();
        loc.setLatitude(52.5);
        // Altitude is set as well, yet the expected set has no ALTITUDE: a third value does not
        // make up for the missing longitude.
        loc.setAltitude(30.0);
        s.setLocationState(loc);
        s.setSubscriptionState(new TelemetrySnapshot.SubscriptionState());
        Map<String, Object> r = map(s);
        Set<String> expected = new HashSet<>(TOP_LEVEL_KEYS);
        expected.add("SS_IS_MANUAL");
        expected.add("SS_ROAMING");
        // Exact comparison: SS_IS_MANUAL and SS_ROAMING (both 0) are the only keys beyond the
        // top-level set.
        assertEquals(expected, r.keySet());
        assertEquals(0, r.get("SS_IS_MANUAL"));
        assertEquals(0, r.get("SS_ROAMING"));
    }
}

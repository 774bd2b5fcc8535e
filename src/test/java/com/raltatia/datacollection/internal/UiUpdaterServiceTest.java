/*
 * Checks the live UI feed from the service's binder as a client in another process would use it.
 * setUp fakes connected Wi-Fi and a dual-SIM phone: the default telephony manager and SIM 1 share
 * operator 23410, in service at -97 dBm RSRP, while SIM 2 has operator 23420, out of service at
 * -118 dBm, and only the default manager lists a registered LTE cell. call sends one-way
 * transactions that may carry the client's binder. The test registers with code 3 and starts with
 * code 1, checks the first update, then shows that removal with code 4 and stop with code 2 each
 * end the updates.
 */
package com.raltatia.datacollection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.helpers.SdkHelpers;
import app.telemetry.DefaultTelephonyProvider;
import app.telemetry.DualSimTelephonyProvider;
import app.telemetry.TelephonyProviderHolder;
import app.location.UiUpdateCallback;

/**
 * The live UI feed as a client in another process uses it: register, start, remove, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUpdaterServiceTest {
    private static final String DESCRIPTOR = "com.raltatia.datacollection.internal.IUiUpdateInterface";

    /**
     * Filled on whatever thread delivers the callback and drained by the test thread; the blocking
     * queue lets the test wait with a timeout.
     */
    private final BlockingQueue<UiFieldsForOs> received = new LinkedBlockingQueue<>();

    /**
     * Its binder hands out no local interface, so the service reaches it through a Proxy and a
     * parcel, as it reaches a client in another process.
     */
    private final UiUpdateCallback.Stub client = new UiUpdateCallback.Stub() {
        @Override
        public void onUiUpdate(UiFieldsForOs uiFieldsForOs) {
            // add never blocks on an unbounded LinkedBlockingQueue, so the delivering thread is
            // not held up by the test.
            received.add(uiFieldsForOs);
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Static context set before any provider or service in this test reads it.
        SdkHelpers.appContext = app;
        // The providers keep their telephony managers for the process; this test's are new.
        DefaultTelephonyProvider.telephonyManagers.clear();
        // Granted before the service is built, so every read of Wi-Fi, network, location and phone
        // state below is made with these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Active network reported as connected Wi-Fi, which the test checks through
        // isWifiConnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        // Two SIMs: the phone's default manager reads SIM 1, whose cell the feed shows; SIM 2 is
        // another operator, out of service and with a weaker signal.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager sim1 = Shadow.newInstanceOf(TelephonyManager.class);
        TelephonyManager sim2 = Shadow.newInstanceOf(TelephonyManager.class);
        // Subscription ids 1 and 2 map to the two SIM managers; the subscription infos set further
        // down use the same ids.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, sim1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, sim2);
        TelephonyManager[] managers = {tm, sim1, sim2};
        for (int i = 0; i < managers.length; i++) {
            // Index 0 is the default manager and 1 is SIM 1, both given 23410 with the first
            // operator name; index 2 is SIM 2, given 23420 and the other name.
            String operator = i < 2 ? "23410" : "23420";
            shadowOf(managers[i]).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            shadowOf(managers[i]).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            shadowOf(managers[i]).setNetworkOperator(operator);
            shadowOf(managers[i]).setSimOperator(operator);
            shadowOf(managers[i]).setSimOperatorName(i < 2 ? "Stand-in Mobile" : "Other Mobile");
            shadowOf(managers[i]).setNetworkOperatorName(i < 2 ? "Stand-in Mobile" : "Other Mobile");
            shadowOf(managers[i]).setSimCountryIso("gb");
            ServiceState serviceState = new ServiceState();
            // Only SIM 2 is out of service; the feed must show SIM 1's state, not that of the
            // manager set last.
            serviceState.setState(i < 2 ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
            shadowOf(managers[i]).setServiceState(serviceState);
            // The LTE RSRP is -97 for the default manager and SIM 1 and -118 for SIM 2, so an
            // update reporting -97 comes from SIM 1's side.
            shadowOf(managers[i]).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder()
                            .setRsrp(i < 2 ? -97 : -118).build())).build());
        }
        // Shadows the SubscriptionManager that the dual-SIM provider holds when the provider is of
        // that kind, and the system one otherwise, so the subscriptions set below are those the
        // provider reads.
        SubscriptionManager subscriptions = TelephonyProviderHolder.telephonyProvider instanceof DualSimTelephonyProvider
                ? ((DualSimTelephonyProvider) TelephonyProviderHolder.telephonyProvider).subscriptionList.subscriptionManager
                : app.getSystemService(SubscriptionManager.class);
        // Subscription 1 in slot 0 with MNC 10 and subscription 2 in slot 1 with MNC 20, matching
        // operators 23410 and 23420.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("234").setMnc("10").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("234").setMnc("20").buildSubscriptionInfo());
        // One registered LTE cell with CI 4321, PCI 7 and TAC 99; the update must report them as
        // old cid, psc and lac.
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("10")
                        .setCi(4321).setPci(7).setTac(99).build())
                .build());
        shadowOf(tm).setAllCellInfo(cells);
        // Set both for direct reads and for callback delivery, so the feed finds the cell
        // whichever way it asks for it.
        shadowOf(tm).setCallbackCellInfos(cells);
    }

    /**
     * One-way with no reply parcel, so transact gives no result and effects show only through the
     * queue; the callback binder is written only when one is given.
     */
    private static void call(IBinder service, int code, IBinder callback) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (callback != null) {
            data.writeStrongBinder(callback);
        }
        service.transact(code, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
    }

    /**
     * Waits out a tick that may already be on its way, then checks that no further one arrives.
     */
    private void assertNoMoreUpdates() throws InterruptedException {
        // Only updates that arrive after the clear count; any update in the following 1.5 s fails
        // the test.
        Thread.sleep(1000);
        received.clear();
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void registeredClientGetsTheFeedUntilRemovedOrStopped() throws Exception {
        // The service is created but not started with a command; every step goes through this
        // binder.
        IBinder service = Robolectric.buildService(UiUpdaterService.class).create().get().onBind(new Intent());

        // The client is registered with code 3 before the start with code 1.
        call(service, 3, client);
        call(service, 1, null);
        // Waits up to 15 s for the first update.
        UiFieldsForOs fields = received.poll(15, TimeUnit.SECONDS);
        assertNotNull(fields);
        assertEquals("home", fields.getWifiSsid());
        assertEquals("00:11:22:33:44:55", fields.getWifiBssid());
        assertTrue(fields.isWifiConnected());
        // MCC 234, network id 23410 and the network name must match the default manager and SIM 1,
        // not SIM 2.
        assertEquals(234, fields.getMcc());
        assertEquals("23410", fields.getNetworkId());
        assertEquals("Stand-in Mobile", fields.getNetworkName());
        assertEquals(4321, fields.getOldCid());
        assertEquals(99, fields.getOldLac());
        assertEquals(7, fields.getOldPsc());
        // SIM 1's signal and service state, not those of SIM 2, read last.
        assertEquals(-97, fields.getSignalStrengthDbm());
        // Bar count the feed gives for the -97 dBm signal.
        assertEquals(6, fields.getStrengthBars());

        // Each call unparcels a new Proxy; the client is found again by its binder.
        call(service, 4, client);
        assertNoMoreUpdates();

        call(service, 3, client);
        // Registering again brings updates back within 5 s without another start, so removing the
        // client did not stop the feed.
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
        // Stops the feed while the client is still registered, so the silence afterwards comes
        // from the stop alone.
        call(service, 2, null);
        assertNoMoreUpdates();
    }
}

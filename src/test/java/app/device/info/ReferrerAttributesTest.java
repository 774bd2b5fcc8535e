/*
 * Covers two sources of ReferrerAttributes values. The first is the store's install-referrer
 * broadcast, parsed into UTM values with the raw string kept in preferences. The second is values
 * read from permissions, a stored config, telephony operator names and the default data
 * subscription.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.core.config.ConfigSelector;
import app.device.info.ReferrerAttributes.UtmParam;
import app.helpers.SdkHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The install referrer arrives as the store's broadcast and is given back as attribution values,
 * beside the values ReferrerAttributes reads from the device and the config.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerAttributesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
    }

    @Test
    public void theReferrerBroadcastIsStoredAndItsUtmValuesGivenBack() {
        // The string mixes a value containing '=', an unknown utm key and a part without '='. The
        // known keys still come back, and utm_term keeps everything after its first '=', giving
        // "a=b".
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_term=a=b&utm_unknown=x&nopair&utm_medium=cpc");
        // setPackage limits the broadcast to this app, and it is delivered when the main looper is
        // idled.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        ReferrerAttributes attributes = new ReferrerAttributes();
        assertEquals("store", attributes.getAttributionValue(UtmParam.UTM_SOURCE));
        assertEquals("a=b", attributes.getAttributionValue(UtmParam.UTM_TERM));
        assertEquals("cpc", attributes.getAttributionValue(UtmParam.UTM_MEDIUM));
        // Never sent: an empty value, not null.
        assertEquals("", attributes.getAttributionValue(UtmParam.UTM_CAMPAIGN));
        // The raw referrer is kept unchanged under install_referrer_full, unknown and malformed
        // parts included.
        assertEquals("utm_source=store&utm_term=a=b&utm_unknown=x&nopair&utm_medium=cpc",
                app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                        .getString("install_referrer_full", null));
    }

    @Test
    public void attributionValuesComeFromTheDeviceAndTheConfig() throws Exception {
        // A config whose only background value is core_enabled true. IS_SPEED_CELL_ENABLED, which
        // it does not set, is expected to read 0.
        try (FileOutputStream out = app.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write("{\"content\":{\"config\":{\"background\":{\"core_enabled\":true}}}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
        // The permission values follow PackageManager's codes: 0 for granted and -1 for denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperatorName("Net One");
        telephony.setSimOperatorName("Sim One");
        // Subscription 4 with MCC 262 and MNC 02 is made the default data subscription, so
        // TOS_SB_NETWORK_ID reads "26202".
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(4).setMcc("262").setMnc("02").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(4);

        ReferrerAttributes attributes = new ReferrerAttributes();
        assertEquals(0, attributes.getAttributionValue(UtmParam.PM_READ_PHONE_STATE));
        assertEquals(-1, attributes.getAttributionValue(UtmParam.PM_ACCESS_FINE_LOCATION));
        assertEquals(1, attributes.getAttributionValue(UtmParam.IS_CORE_ENABLED));
        assertEquals(0, attributes.getAttributionValue(UtmParam.IS_SPEED_CELL_ENABLED));
        assertEquals("Net One", attributes.getAttributionValue(UtmParam.TOS_NETWORK_NAME));
        assertEquals("Sim One", attributes.getAttributionValue(UtmParam.TOS_NETWORK_NAME_SIM));
        assertEquals("26202", attributes.getAttributionValue(UtmParam.TOS_SB_NETWORK_ID));
        // No services version is expected here, so the value is null rather than an empty string.
        assertNull(attributes.getAttributionValue(UtmParam.TOS_GOOGLE_PLAY_SERVICES_VERSION));
    }
}

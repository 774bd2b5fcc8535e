/*
 * Builds a fresh DeviceInfo singleton on top of a stored config (metaId 41, hash h-9) and a
 * shadowed GSM phone. The phone has different network and SIM operators and two slots. One test
 * checks the value each DeviceInfoKey gives. The other checks the query parameters ConfigFetcher
 * builds from the same sources, and the version columns SdkHelpers writes into a row.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.core.config.ConfigSelector;
import app.core.config.NetworkOperatorInfo;
import app.core.config.ConfigFetcher;
import app.device.info.DeviceInfo.DeviceInfoKey;
import app.helpers.SdkHelpers;
import e.c.a.apikey.ApiKeyParser;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;

/**
 * DeviceInfo on a device from Robolectric's shadows (SDK 35), as the config fetcher and the stored
 * rows read it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private DeviceInfo deviceInfo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        try (FileOutputStream out = app.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            // metaId 41 shows up later as CONFIG_ID and REPORT_CONFIG_REVISION, and h-9 as
            // config_hash.
            out.write("{\"content\":{\"metaId\":41,\"config_hash\":\"h-9\"}}".getBytes(StandardCharsets.UTF_8));
        }
        app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
        // Clearing the holder makes getInstance build a new DeviceInfo after this test's config
        // load instead of reusing one from an earlier test.
        DeviceInfo.InstanceHolder.instance = null;
        deviceInfo = DeviceInfo.getInstance();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The network operator 26201 and SIM operator 26202 differ, so each key shows which of the
        // two it reads.
        telephony.setNetworkOperator("26201");
        telephony.setSimOperator("26202");
        telephony.setPhoneCount(2);
    }

    @Test
    public void getInfoGivesTheDevicesValuesForEachKey() throws Exception {
        // The client code is set directly on the shared parser singleton that DeviceInfo reads.
        ApiKeyParser.Holder.INSTANCE.clientCode = "code-3";
        // runSpeed 2 is expected back as the string "2" under COLLECTION_SPEED. fcmId comes back
        // under FCM_ID.
        app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putInt("runSpeed", 2).putString("fcmId", "fcm-1").commit();

        assertEquals(Build.MODEL, deviceInfo.getInfo(DeviceInfoKey.MODEL));
        assertEquals(Build.MANUFACTURER, deviceInfo.getInfo(DeviceInfoKey.MANUFACTURER));
        // From Q the IMEI is not readable: no id, and the serial is "unknown".
        assertNull(deviceInfo.getInfo(DeviceInfoKey.DEVICE_ID));
        assertEquals("unknown", deviceInfo.getInfo(DeviceInfoKey.SERIAL));
        assertEquals("GSM", deviceInfo.getInfo(DeviceInfoKey.PHONE_TYPE));
        assertEquals("26201", deviceInfo.getInfo(DeviceInfoKey.TOS_NETWORK_ID));
        assertEquals("26202", deviceInfo.getInfo(DeviceInfoKey.TOS_NETWORK_ID_SIM));
        assertEquals("2", deviceInfo.getInfo(DeviceInfoKey.PHONE_COUNT));
        assertEquals("2", deviceInfo.getInfo(DeviceInfoKey.COLLECTION_SPEED));
        assertEquals("code-3", deviceInfo.getInfo(DeviceInfoKey.CLIENT_CODE));
        assertEquals(app.getPackageName(), deviceInfo.getInfo(DeviceInfoKey.PACKAGE_NAME));
        assertEquals(String.valueOf(app.getApplicationInfo().targetSdkVersion),
                deviceInfo.getInfo(DeviceInfoKey.ANDROID_TARGET_SDK));
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode),
                deviceInfo.getInfo(DeviceInfoKey.TOS_APP_VERSION_CODE));
        assertEquals("fcm-1", deviceInfo.getInfo(DeviceInfoKey.FCM_ID));
        assertEquals("41", deviceInfo.getInfo(DeviceInfoKey.CONFIG_ID));
        assertEquals("3", deviceInfo.getInfo(DeviceInfoKey.SDK_GENERATION));
        // TOS_TIME is the current time in milliseconds, so it must lie within a minute of the
        // test's clock.
        long time = Long.parseLong(deviceInfo.getInfo(DeviceInfoKey.TOS_TIME));
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
        // The install id is made once and kept in the preferences.
        String idTime = deviceInfo.getInfo(DeviceInfoKey.DEVICE_ID_TIME);
        // The id is digits, an underscore and eight letters or digits. The same string must also
        // be stored under DEVICE_ID_TIME.
        assertTrue(idTime, idTime.matches("\\d+_[0-9A-Za-z]{8}"));
        assertEquals(idTime, app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getString("DEVICE_ID_TIME", null));
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
        assertEquals(telephonyManager.getTypeAllocationCode(), deviceInfo.getInfo(DeviceInfoKey.TYPE_ALLOCATION_CODE));
        assertEquals(telephonyManager.getManufacturerCode(), deviceInfo.getInfo(DeviceInfoKey.MANUFACTURER_CODE));
    }

    @Test
    public void theConfigRequestAndTheStoredRowsCarryTheVersionKeys() {
        // The base URL is a loopback address. Only the query parameters added by buildRequestUrl
        // are checked.
        HttpUrl url = new ConfigFetcher(app, ApiKeyParser.Holder.INSTANCE, new NetworkOperatorInfo(), deviceInfo)
                .buildRequestUrl("http://127.0.0.1/").build();
        assertEquals("26201", url.queryParameter("network_id"));
        assertEquals("26202", url.queryParameter("network_id_sim"));
        assertEquals("3", url.queryParameter("sdk_generation"));
        assertEquals(Build.MODEL, url.queryParameter("model"));
        assertEquals(app.getPackageName(), url.queryParameter("package_name"));
        assertEquals("77.5.4", url.queryParameter("dc_vrs_code"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), url.queryParameter("android_sdk"));
        assertEquals("h-9", url.queryParameter("config_hash"));

        ContentValues row = SdkHelpers.fillSdkContentValues(new ContentValues());
        // The row holds exactly one column per VersionKey, so adding a key changes this expected
        // count.
        assertEquals(VersionKey.values().length, row.size());
        assertEquals("77.5.4", row.getAsString(VersionKey.DC_VRS_CODE.getName()));
        assertEquals(Build.VERSION.RELEASE, row.getAsString(VersionKey.ANDROID_VRS.getName()));
        // REPORT_CONFIG_REVISION carries the metaId 41 as an integer, while CONFIG_ID above gives
        // it as a string.
        assertEquals(41, (int) row.getAsInteger(VersionKey.REPORT_CONFIG_REVISION.getName()));
        assertEquals("h-9", row.getAsString(VersionKey.CONFIG_HASH.getName()));
    }
}

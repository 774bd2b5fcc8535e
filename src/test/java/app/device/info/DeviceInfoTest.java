package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.core.config.ConfigSelector;
import app.device.info.DeviceInfo.DeviceInfoKey;
import app.helpers.SdkHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        DeviceInfo.InstanceHolder.instance = null;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        packageInfo.versionCode = 4711;
        packageInfo.applicationInfo.targetSdkVersion = 34;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    @Test
    public void getInfoGivesTheDevicesValueForEachKey() throws Exception {
        ShadowBuild.setModel("Stand-in Phone");
        ShadowBuild.setManufacturer("Stand-in Maker");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(telephonyManager).setNetworkOperator("24491");
        shadowOf(telephonyManager).setSimOperator("24405");
        shadowOf(telephonyManager).setPhoneCount(2);
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putInt("runSpeed", 2).putString("fcmId", "fcm-1").commit();
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig("{\"content\": {\"metaId\": 12}}");

        DeviceInfo info = DeviceInfo.getInstance();

        assertEquals("Stand-in Phone", info.getInfo(DeviceInfoKey.MODEL));
        assertEquals("Stand-in Maker", info.getInfo(DeviceInfoKey.MANUFACTURER));
        // From Q onward neither the device id nor the serial can be read.
        assertNull(info.getInfo(DeviceInfoKey.DEVICE_ID));
        assertEquals("unknown", info.getInfo(DeviceInfoKey.SERIAL));
        String idTime = info.getInfo(DeviceInfoKey.DEVICE_ID_TIME);
        assertTrue(idTime, idTime.matches("\\d+_[0-9A-Za-z]{8}"));
        assertEquals(idTime, context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getString("DEVICE_ID_TIME", null));
        assertEquals("4711", info.getInfo(DeviceInfoKey.TOS_APP_VERSION_CODE));
        assertEquals("CDMA", info.getInfo(DeviceInfoKey.PHONE_TYPE));
        assertEquals("24491", info.getInfo(DeviceInfoKey.TOS_NETWORK_ID));
        assertEquals("24405", info.getInfo(DeviceInfoKey.TOS_NETWORK_ID_SIM));
        assertEquals("2", info.getInfo(DeviceInfoKey.COLLECTION_SPEED));
        long time = Long.parseLong(info.getInfo(DeviceInfoKey.TOS_TIME));
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
        assertEquals(context.getPackageName(), info.getInfo(DeviceInfoKey.PACKAGE_NAME));
        assertEquals("fcm-1", info.getInfo(DeviceInfoKey.FCM_ID));
        assertEquals("34", info.getInfo(DeviceInfoKey.ANDROID_TARGET_SDK));
        assertEquals("12", info.getInfo(DeviceInfoKey.CONFIG_ID));
        assertEquals("2", info.getInfo(DeviceInfoKey.PHONE_COUNT));
        assertEquals("3", info.getInfo(DeviceInfoKey.SDK_GENERATION));
        // Without a stored key the credentials keep their default client code.
        assertEquals("no-client-code-set", info.getInfo(DeviceInfoKey.CLIENT_CODE));
        // Robolectric's telephony knows no type allocation or manufacturer code.
        assertNull(info.getInfo(DeviceInfoKey.TYPE_ALLOCATION_CODE));
        assertNull(info.getInfo(DeviceInfoKey.MANUFACTURER_CODE));
    }
}

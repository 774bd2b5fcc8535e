/*
 * Runs each device-state probe on Robolectric's shadowed services and checks the row or status it
 * produces. A probe either runs directly with perform(null) and fills ContentValues from
 * retrieveResult, or runs as MeasurementType with an EMPTY event and is judged by its ResultStatus
 * alone. Tests change the shadowed device state between calls, so each call must read the state
 * anew rather than an earlier answer. The probes cover Wi-Fi, battery, screen, data usage over a
 * delay, the first light-sensor reading, eSIM info through a custom shadow, network capabilities,
 * and a public IP that a config flag can hold back.
 */
package app.device.sensor.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEuiccManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import app.core.config.ConfigGroup;
import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * Each probe runs as MeasurementCore and EventScheduler run it, on devices from Robolectric's
 * shadows, and its result must fill a row.
 */
@RunWith(RobolectricTestRunner.class)
public class StateProbesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        // One set of permissions covers every probe below, so no probe is refused for a missing
        // one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Only for probes whose result is ready once perform returns; the data-usage and light tests
     * read the result themselves after waiting or after the sensor event.
     */
    private static ContentValues row(Instruction probe) {
        probe.perform(null);
        return probe.retrieveResult().fillContentValues(new ContentValues());
    }

    /**
     * Runs the probe as its MeasurementType with an EMPTY event and returns only its status.
     */
    private static ResultStatus askedByEventScheduler(MeasurementType type) {
        type.perform(new AnalyticsEvent("empty", MeasurementType.EMPTY, false));
        return type.retrieveResult().getStatus();
    }

    @Test
    public void wifiProbesFollowTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is the active, connected network type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        // NETWORK_CONNECTION_TYPE of 1 is ConnectivityManager.TYPE_WIFI; with no active network
        // below, it is -1.
        assertEquals(1, row(new WifiConnectedMeasurement()).get("NETWORK_CONNECTION_TYPE"));
        ContentValues link = row(new WifiStateMeasurement());
        assertEquals("home", link.get("WF_SSID"));
        assertEquals(-55, link.get("WF_RSSI"));
        assertEquals(true, row(new WifiOnOffMeasurement()).get("WIFI_ON"));
        // The same device state, read through MeasurementType, gives the matching statuses.
        assertEquals(ResultStatus.WIFI_CONNECTED, askedByEventScheduler(MeasurementType.WIFI_CONNECTED));
        assertEquals(ResultStatus.WIFI_ON, askedByEventScheduler(MeasurementType.WIFI_ON_OFF));

        // Both the connection and the radio are turned off, and every probe is asked again.
        shadowOf(cm).setActiveNetworkInfo(null);
        wifi.setWifiEnabled(false);
        assertEquals(-1, row(new WifiConnectedMeasurement()).get("NETWORK_CONNECTION_TYPE"));
        assertEquals(false, row(new WifiOnOffMeasurement()).get("WIFI_ON"));
        assertEquals(ResultStatus.WIFI_DISCONNECTED, askedByEventScheduler(MeasurementType.WIFI_CONNECTED));
        assertEquals(ResultStatus.WIFI_OFF, askedByEventScheduler(MeasurementType.WIFI_ON_OFF));
    }

    @Test
    public void screenAndBatteryProbesAnswerFromTheDeviceState() {
        // Level 9 on a scale of 100. The broadcast is sticky, so a probe that reads the last
        // battery intent gets it.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        assertEquals(9, row(new BatteryMeasurement()).get("BT_LEVEL"));
        // Level 9 gives BATTERY_LOW and 80 gives BATTERY_OKAY; the cut-off lies between them.
        assertEquals(ResultStatus.BATTERY_LOW, askedByEventScheduler(MeasurementType.CHECK_BATTERY_LEVEL));
        // putExtra changes the same intent, and the new sticky broadcast replaces the old one.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 80));
        assertEquals(ResultStatus.BATTERY_OKAY, askedByEventScheduler(MeasurementType.CHECK_BATTERY_LEVEL));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // An interactive device gives SCREEN_ON; false gives SCREEN_OFF below.
        shadowOf(power).setIsInteractive(true);
        assertEquals(true, row(new ScreenStateMeasurement()).get("SCREEN_ON"));
        assertEquals(ResultStatus.SCREEN_ON, askedByEventScheduler(MeasurementType.SCREEN_ON_OFF));

        shadowOf(power).setIsInteractive(false);
        assertEquals(false, row(new ScreenStateMeasurement()).get("SCREEN_ON"));
        assertEquals(ResultStatus.SCREEN_OFF, askedByEventScheduler(MeasurementType.SCREEN_ON_OFF));
    }

    @Test
    public void dataUsageCountsTheTrafficOfItsDelay() throws Exception {
        // The starting counters: mobile 1000, total 5000.
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        // 50 is passed to the probe's constructor, and the test sleeps for getTimeRequired, so the
        // result is read only after the probe's delay.
        DataUsageMeasurement probe = new DataUsageMeasurement(50);
        probe.perform(null);
        // After perform, the mobile counter grows by 600 and the total by 1000. That gives a cell
        // delta of 600, a Wi-Fi delta of 1000 − 600 = 400, and a starting cell total of 1000.
        ShadowTrafficStats.setMobileRxBytes(1600);
        ShadowTrafficStats.setTotalRxBytes(6000);
        Thread.sleep(probe.getTimeRequired());

        ContentValues values = probe.retrieveResult().fillContentValues(new ContentValues());
        assertEquals(600L, values.get("DT_DELTA_RX_BYTES_CELL"));
        assertEquals(400L, values.get("DT_DELTA_RX_BYTES_WIFI"));
        assertEquals(1000L, values.get("DT_TOT_RX_BYTES_CELL"));
    }

    @Test
    public void sensorProbesKeepTheFirstReading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The light sensor is added before perform, so the probe can find it and register its
        // listener.
        shadow.addSensor(light);

        LightMeasurement probe = new LightMeasurement();
        probe.perform(null);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {321f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
        // A reading of 321 at high accuracy is delivered to the registered listeners.
        shadow.sendSensorEventToListeners(event);

        ContentValues values = probe.retrieveResult().fillContentValues(new ContentValues());
        assertEquals(321f, (Float) values.get("LIGHT"), 0f);
        // LIGHT_ACC is compared as a float through Number, whatever numeric type it is stored as.
        assertEquals((float) SensorManager.SENSOR_STATUS_ACCURACY_HIGH, ((Number) values.get("LIGHT_ACC")).floatValue(), 0f);
        // No temperature sensor on this device: the columns are there, empty.
        ContentValues temperature = row(new TemperatureSensorProbe());
        // containsKey rather than a value: the column is present with nothing in it.
        assertTrue(temperature.containsKey("TEMPERATURE"));
    }

    /**
     * Robolectric's eUICC manager has no eUICC info of its own.
     */
    @Implements(EuiccManager.class)
    public static class EuiccWithInfo extends ShadowEuiccManager {
        @Implementation
        protected EuiccInfo getEuiccInfo() {
            // Its OS version, "2.1", comes back as ESIM_OS_VERSION.
            return new EuiccInfo("2.1");
        }
    }

    @Test
    @Config(shadows = EuiccWithInfo.class)
    public void esimAndNetworkCapabilitiesComeFromTheirManagers() {
        EuiccManager euicc = (EuiccManager) app.getSystemService(Context.EUICC_SERVICE);
        // The eSIM is enabled, so IS_ESIM_ENABLED is true.
        shadowOf(euicc).setIsEnabled(true);
        ContentValues esim = row(new EsimStatusInstruction());
        assertEquals(true, esim.get("IS_ESIM_ENABLED"));
        assertEquals("2.1", esim.get("ESIM_OS_VERSION"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Cellular transport with internet, and no Wi-Fi transport, so NC_IS_TRANSPORT_WIFI must
        // be false.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Set on the active network, which the capabilities probe reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ContentValues values = row(new NetworkCapabilitiesInstruction());
        assertEquals(true, values.get("NC_IS_TRANSPORT_CELLULAR"));
        assertEquals(false, values.get("NC_IS_TRANSPORT_WIFI"));
        assertEquals(true, values.get("NC_IS_INTERNET_AVAILABLE"));
    }

    @Test
    public void publicIpIsWrittenOnlyWhenItsFlagAllows() throws Exception {
        // The probe reads the last public IP from these preferences; commit writes them before the
        // probe runs.
        app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putString("last_public_ip", "192.0.2.7").putLong("last_public_ip_time", 1234L).commit();
        // An empty background config has no ip_collection_enabled key, and the IP is written.
        ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig = new ConfigGroup(new JSONObject());
        assertEquals("192.0.2.7", row(new PublicIpMeasurement()).get("LAST_PUBLIC_IP"));

        // With the flag false, the IP is left out, and the column is read back as "".
        ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig =
                new ConfigGroup(new JSONObject().put("ip_collection_enabled", false));
        ContentValues values = row(new PublicIpMeasurement());
        // A null value is stored as "" (SdkHelpers.putContentValue).
        assertEquals("", values.get("LAST_PUBLIC_IP"));
    }
}

/*
 * Lists every kind of measurement and lets each constant act as a Measurement in its own right.
 * getMeasurement maps a constant to a freshly built instance of its class. perform builds one such
 * instance, keeps it in the constant's performed field and runs it, and retrieveResult reads that
 * kept instance. Because an enum constant is a single process-wide object, every caller of the
 * same constant shares that field.
 */
package app.device.sensor;

import app.device.sensor.measurement.Measurement;
import app.device.sensor.state.BatteryMeasurement;
import app.device.sensor.state.CallStateMeasurement;
import app.device.sensor.state.CellScanTask;
import app.device.sensor.state.CellTowerProbe;
import app.device.sensor.state.DataUsageMeasurement;
import app.device.sensor.state.DeviceOnOffMeasurement;
import app.device.sensor.state.EmptyInstruction;
import app.device.sensor.state.EsimStatusInstruction;
import app.device.sensor.state.HumiditySensorProbe;
import app.device.sensor.state.IntensiveTransferProbe;
import app.device.sensor.state.LightMeasurement;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.NetworkCapabilitiesInstruction;
import app.device.sensor.state.PowerStateMeasurement;
import app.device.sensor.state.PublicIpMeasurement;
import app.device.sensor.state.ScreenStateMeasurement;
import app.device.sensor.state.ServiceStateMeasurement;
import app.device.sensor.state.SignificantMotionInstruction;
import app.device.sensor.state.TemperatureSensorProbe;
import app.device.sensor.state.TimeScan;
import app.device.sensor.state.WifiConnectedMeasurement;
import app.device.sensor.state.WifiOnOffMeasurement;
import app.device.sensor.state.WifiStateMeasurement;
import app.reflection.ReflectionMeasurement;
import app.sdk.core.measurement.udp.UdpCollector;
import app.speedtest.core.SpeedTest;
import app.sdk.data.result.MeasurementOutput;

/**
 * Every kind of measurement the SDK runs. Routines store the constant names, so a name must not
 * change. Each constant stands for a new instance of its measurement class (getMeasurement).
 */
public enum MeasurementType implements Measurement {
    CORE,
    SPEED,
    CORE_X_SPEED,
    CORE_X_UDP,
    CORE_X_REPORT,
    /**
     * CORE_X_REPORTGEN, CORE_X_DAILY_REPORT and DAILY have no case in getMeasurement, so they fall
     * to its default and map to null.
     */
    CORE_X_REPORTGEN,
    CORE_X_DAILY_REPORT,
    CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
    CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
    CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
    CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST,
    REFLECTION,
    EMPTY,
    DAILY,
    TIME,
    LIGHT,
    TEMPERATURE,
    HUMIDITY,
    WIFI_ON_OFF,
    WIFI_CONNECTED,
    SCREEN_ON_OFF,
    SIGNIFICANT_MOTION,
    CHECK_INTENSIVE_DATA_TRANSFER,
    SERVICE_STATE,
    POWER_ON_OFF,
    NETWORK_CAPABILITIES,
    LAST_PUBLIC_IP,
    ESIM_STATUS,
    DEVICE_ON_OFF,
    DATA_USAGE,
    CURRENT_WIFI,
    CURRENT_CELL_LOC,
    CHECK_HAS_RECENT_LOCATION,
    CHECK_BATTERY_LEVEL,
    CELL_SCAN,
    CALL_IN_OUT;

    /**
     * The instance the last perform ran on; retrieveResult reads it.
     */
    private Measurement performed;

    /**
     * A new instance of this type's measurement class, or null for a type that has none.
     */
    public Measurement getMeasurement() {
        // Each call builds a new object, so no state carries over from one run of a measurement to
        // the next.
        switch (this) {
            case REFLECTION:
                return new ReflectionMeasurement();
            case CORE:
                return new MeasurementCore();
            case SPEED:
                return new SpeedTest();
            case CORE_X_SPEED:
                return new SpeedTask();
            case EMPTY:
                return new EmptyInstruction();
            case TIME:
                return new TimeScan();
            case LIGHT:
                return new LightMeasurement();
            case TEMPERATURE:
                return new TemperatureSensorProbe();
            case HUMIDITY:
                return new HumiditySensorProbe();
            case WIFI_ON_OFF:
                return new WifiOnOffMeasurement();
            case WIFI_CONNECTED:
                return new WifiConnectedMeasurement();
            case SCREEN_ON_OFF:
                return new ScreenStateMeasurement();
            case SIGNIFICANT_MOTION:
                return new SignificantMotionInstruction();
            case CHECK_INTENSIVE_DATA_TRANSFER:
                return new IntensiveTransferProbe();
            case SERVICE_STATE:
                return new ServiceStateMeasurement();
            case NETWORK_CAPABILITIES:
                return new NetworkCapabilitiesInstruction();
            case LAST_PUBLIC_IP:
                return new PublicIpMeasurement();
            case ESIM_STATUS:
                return new EsimStatusInstruction();
            case DATA_USAGE:
                return new DataUsageMeasurement();
            case CURRENT_WIFI:
                return new WifiStateMeasurement();
            case CURRENT_CELL_LOC:
                return new CellTowerProbe();
            case CHECK_HAS_RECENT_LOCATION:
                return new LocationMeasurement();
            case CHECK_BATTERY_LEVEL:
                return new BatteryMeasurement();
            case CELL_SCAN:
                return new CellScanTask();
            case POWER_ON_OFF:
                return new PowerStateMeasurement();
            case DEVICE_ON_OFF:
                return new DeviceOnOffMeasurement();
            case CALL_IN_OUT:
                return new CallStateMeasurement();
            case CORE_X_REPORT:
                // The dispatcher built here holds a null result, so its retrieveResult gives null.
                // One that carries a report has to be built directly with that result.
                return new EventDispatcher(null);
            case CORE_X_UDP:
                return new UdpCollector();
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
                return new YoutubeVideoTask();
            case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
                return new RaltaTiaVideoTest();
            case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
                return new FacebookVideoTest();
            case CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST:
                return new NetflixVideoTest();
            // Reached only by the three constants without a case above, and by any constant added
            // later without a case of its own.
            default:
                return null;
        }
    }

    /**
     * The class of getMeasurement(), or Void for a type that has none.
     */
    public Class<?> getMeasurementType() {
        // This builds a whole instance, constructor included, just to read its class. For example,
        // CORE_X_SPEED gives SpeedTask.class, while DAILY gets null here and so gives Void.class.
        Measurement measurement = getMeasurement();
        return measurement == null ? Void.class : measurement.getClass();
    }

    @Override
    public MeasurementType getType() {
        // The constant is its own type, so a constant passed where a Measurement is expected still
        // reports the right kind.
        return this;
    }

    /**
     * Performs a new instance of this type's measurement.
     */
    @Override
    public void perform(AnalyticsEvent event) {
        // The new instance replaces the one kept from the previous perform on the same constant.
        // After two runs, retrieveResult therefore reads only the later one, even if the earlier
        // run is still going.
        performed = getMeasurement();
        performed.perform(event);
    }

    @Override
    public MeasurementOutput retrieveResult() {
        // Null until this constant has been performed once, and afterwards whatever the kept
        // instance currently holds.
        return performed == null ? null : performed.retrieveResult();
    }
}

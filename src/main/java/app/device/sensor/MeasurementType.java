package app.device.sensor;

import app.device.sensor.measurement.Measurement;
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
        switch (this) {
            default:
                return null;
        }
    }

    /**
     * The class of getMeasurement(), or Void for a type that has none.
     */
    public Class<?> getMeasurementType() {
        Measurement measurement = getMeasurement();
        return measurement == null ? Void.class : measurement.getClass();
    }

    @Override
    public MeasurementType getType() {
        return this;
    }

    /**
     * Performs a new instance of this type's measurement.
     */
    @Override
    public void perform(AnalyticsEvent event) {
        performed = getMeasurement();
        performed.perform(event);
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return performed == null ? null : performed.retrieveResult();
    }
}

package app.device.sensor;

/**
 * Told of each permission-state read (ReferrerAttributes.readSetting).
 */
public interface SensorListener {
    void onEvent();
}

package app.device.sensor;

/**
 * Told of an event by the object it listens to (ReferrerAttributes.readSetting notifies its
 * listeners of each permission read).
 */
public interface SensorListener {
    void onEvent();
}

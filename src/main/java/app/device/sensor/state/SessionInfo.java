package app.device.sensor.state;

/**
 * What ReferrerAttributes.readSetting creates for each read; it carries nothing.
 */
public class SessionInfo {
}

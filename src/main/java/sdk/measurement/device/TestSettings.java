package sdk.measurement.device;

/**
 * Settings of a test handed to SpeedTest's constructor; SpeedTest keeps the field but reads nothing
 * from it, so it has no members.
 */
public class TestSettings {
}

package app.common.services;

/**
 * Process-wide values that the attribution parameters read. Nothing in the SDK sets the Play
 * services version, so it stays null (unknown) unless the host app sets it.
 * Values kept for the attribution parameters. The Google Play services version is set by
 * whoever reads it; until then it stays null.
 */
public class ValueHolder {
    public static Integer playServicesVersion;
}

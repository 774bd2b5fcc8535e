package app.common.services;

/**
 * Values kept for the attribution parameters. The Google Play services version is set by
 * whoever reads it; until then it stays null.
 */
public class ValueHolder {
    public static Integer playServicesVersion;
}

/*
 * Declares the version-related ColumnSpec constants. Each gives its name, the Java type of its
 * value and the int that getVersionAdded reports.
 */
package app.device.info;

import app.sdk.schema.ColumnSpec;

public enum VersionKey implements ColumnSpec {
    /**
     * getName returns the constant's name exactly, so renaming a constant renames its spec.
     */
    APP_VRS_CODE(3000000, String.class),
    DC_VRS_CODE(3000000, String.class),
    DB_VRS_CODE(3003000, String.class),
    ANDROID_VRS(3000000, String.class),
    ANDROID_SDK(3000000, Integer.class),
    CLIENT_VRS_CODE(3029000, Integer.class),
    COHORT_ID(3030000, String.class),
    REPORT_CONFIG_REVISION(3031000, Integer.class),
    REPORT_CONFIG_ID(3031000, Integer.class),
    CONFIG_HASH(3039000, String.class);

    public final Class type;
    public final int version;

    private VersionKey(int version, Class type) {
        this.type = type;
        this.version = version;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Class getType() {
        return this.type;
    }

    @Override
    public int getVersionAdded() {
        return this.version;
    }
}

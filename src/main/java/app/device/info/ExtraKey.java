/*
 * Enumerates extra columns as ColumnSpec entries; each reports its constant name as the column
 * name, plus a value type and the version number at which it was added.
 */
package app.device.info;

import java.sql.Time;

import app.sdk.schema.ColumnSpec;

/**
 * Extra Keys
 */
public enum ExtraKey implements ColumnSpec {

    TIME(3049000, Time.class),
    NETWORK_ROAMING(3053000, Boolean.class),
    ;

    public final Class type;
    public final int version;

    ExtraKey(int version, Class type) {
        this.type = type;
        this.version = version;
    }

    @Override
    public String getName() {
        return this.name();
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public int getVersionAdded() {
        return version;
    }
}

/*
 * Describes two result columns, a string name and a boolean session-interrupted flag. Each carries
 * its type and the schema version that added it, and its name is the enum constant's name.
 */
package app.device.sensor;

import app.sdk.schema.ColumnSpec;

public enum TaskResultColumn implements ColumnSpec {
    NAME(3000000, String.class),
    SESSION_INTERRUPTED(3000000, Boolean.class);

    public final Class type;
    public final int version;

    TaskResultColumn(int version, Class type) {
        this.type = type;
        this.version = version;
    }

    @Override
    public String getName() {
        return name();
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

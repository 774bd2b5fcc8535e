package app.sdk.schema;

/**
 * A table column: its name, its Java value type (SdkHelpers.getSqlType gives the SQL type) and
 * the database version that added it.
 */
public interface ColumnSpec {
    String getName();

    Class getType();

    int getVersionAdded();
}

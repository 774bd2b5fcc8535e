package app.sdk.schema;

/**
 * The SQLite column types that SdkHelpers.getSqlType names.
 */
public enum SqlType {
    TEXT,
    INTEGER,
    REAL,
    NUMERIC
}

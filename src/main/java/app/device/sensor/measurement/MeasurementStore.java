package app.device.sensor.measurement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

/**
 * Process-wide holder for the "measurements" SQLite database: the composite_measurements rows
 * that MeasurementCore writes, the day and hour aggregates they are folded into before they are
 * deleted, and the cell_scan rows of CellScanTask. All of its state is in static fields.
 */
public class MeasurementStore implements DatabaseProvider {
    public static final int VERSION = 3076000;
    public static MeasurementStore instance;
    public static DatabaseHelper helper;
    public static SQLiteDatabase database;

    public MeasurementStore() {
        helper = new DatabaseHelper();
    }

    /**
     * Creates the instance and opens the writable database on first use.
     */
    public static MeasurementStore getInstance() {
        if (instance == null || database == null) {
            synchronized (MeasurementStore.class) {
                if (instance == null) {
                    instance = new MeasurementStore();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Period of an aggregate row: a composite row's TIME floored to the whole day or hour (UTC).
     */
    public enum Granularity {
        DAY(86400000L),
        HOUR(3600000L);

        public final long millis;

        Granularity(long millis) {
            this.millis = millis;
        }
    }

    /**
     * Adds the composite rows with _id in [min, max] to table, one count per period and
     * NETWORK_TYPE.
     */
    public void updateNetworkTypeAggregates(SQLiteDatabase db, int min, int max, String table, Granularity granularity) {
        long millis = granularity.millis;
        db.execSQL("insert or ignore into " + table + " (period, network_type, count)"
                + " select distinct (TIME / ?) * ?, ifnull(NETWORK_TYPE, ''), 0 from composite_measurements"
                + " where _id>=? and _id<=?", new Object[]{millis, millis, min, max});
        db.execSQL("update " + table + " set count = count + (select count(*) from composite_measurements"
                + " where _id>=? and _id<=? and (TIME / ?) * ? = " + table + ".period"
                + " and ifnull(NETWORK_TYPE, '') = " + table + ".network_type)", new Object[]{min, max, millis, millis});
    }

    /**
     * Adds the traffic deltas of the composite rows with _id in [min, max] to table, per period.
     * The deltas are the device's, the same in every SIM's row of a run, so each run (its TIME and
     * name) counts once.
     */
    public static void updateDataUseAggregates(SQLiteDatabase db, int min, int max, String table, Granularity granularity) {
        long millis = granularity.millis;
        db.execSQL("insert or ignore into " + table + " (period) select distinct (TIME / ?) * ?"
                + " from composite_measurements where _id>=? and _id<=?", new Object[]{millis, millis, min, max});
        for (String column : DATA_USE_COLUMNS) {
            db.execSQL("update " + table + " set " + column + " = " + column + " + ifnull((select sum(" + column
                    + ") from composite_measurements where _id in (select min(_id) from composite_measurements"
                    + " where _id>=? and _id<=? group by TIME, name) and (TIME / ?) * ? = " + table + ".period), 0)",
                    new Object[]{min, max, millis, millis});
        }
    }

    /**
     * Deletes the aggregate rows of spanMs-long periods that ended more than spanMs ago, so the
     * current and the previous period stay.
     */
    public void trimTable(String table, long spanMs) {
        database.execSQL("delete from " + table + " where period + ? < ?",
                new Object[]{spanMs, System.currentTimeMillis() - spanMs});
    }

    /**
     * The composite columns that the data_use tables sum.
     */
    public static final String[] DATA_USE_COLUMNS = {"DT_DELTA_TX_BYTES_WIFI", "DT_DELTA_RX_BYTES_WIFI",
            "DT_DELTA_TX_BYTES_CELL", "DT_DELTA_RX_BYTES_CELL"};

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper() {
            super(SdkHelpers.appContext, "measurements", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            List<String> statements = new ArrayList<>();
            statements.add("create table composite_measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SdkHelpers.getSdkColumnDefinitions() + "," + SdkHelpers.getAllColumnDefinitions() + " )");
            for (String table : new String[]{"network_type_day", "network_type_hour"}) {
                statements.add("create table " + table + " (period INTEGER, network_type TEXT,"
                        + " count INTEGER, PRIMARY KEY (period, network_type))");
            }
            for (String table : new String[]{"data_use_day", "data_use_hour"}) {
                statements.add("create table " + table + " (period INTEGER PRIMARY KEY, "
                        + String.join(" INTEGER DEFAULT 0, ", DATA_USE_COLUMNS) + " INTEGER DEFAULT 0)");
            }
            statements.addAll(SdkHelpers.getCreateOrUpgradeStatements(VERSION, 0, "cell_scan"));
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> statements = new ArrayList<>(SdkHelpers.getSdkUpgradeStatements(newVersion, oldVersion, "composite_measurements"));
            statements.addAll(SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "composite_measurements"));
            statements.addAll(SdkHelpers.getCreateOrUpgradeStatements(newVersion, oldVersion, "cell_scan"));
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }
    }
}

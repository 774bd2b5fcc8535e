package app.device.sensor.measurement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

/**
 * Process-wide holder for the "measurements" SQLite database: the composite_measurements rows
 * that MeasurementCore writes and the cell_scan rows of CellScanTask. All of its state is in
 * static fields.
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

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper() {
            super(SdkHelpers.appContext, "measurements", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            List<String> statements = new ArrayList<>();
            statements.add("create table composite_measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SdkHelpers.getAllColumnDefinitions() + " )");
            statements.addAll(SdkHelpers.getCreateOrUpgradeStatements(VERSION, 0, "cell_scan"));
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> statements = new ArrayList<>(SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "composite_measurements"));
            statements.addAll(SdkHelpers.getCreateOrUpgradeStatements(newVersion, oldVersion, "cell_scan"));
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }
    }
}

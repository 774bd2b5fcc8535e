package app.device.sensor;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.device.sensor.state.NetworkAddressRecord;
import app.helpers.SdkHelpers;
import app.sdk.measurements.speedtest.MeasurementResult;
import app.telemetry.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for the "speed" SQLite database: one row per SIM and speed test, with the
 * SDK columns, the core measurement's columns, the engine result and the device addresses. All of
 * its state is in static fields.
 */
public class SpeedDatabase implements DatabaseProvider {
    public static SpeedDatabase instance;
    public static DatabaseHelper helper;
    public static SQLiteDatabase database;

    public SpeedDatabase() {
        helper = new DatabaseHelper();
    }

    /**
     * Creates the instance and opens the writable database on first use, or again after database
     * was set to null.
     */
    public static SpeedDatabase getInstance() {
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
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
            super(SdkHelpers.appContext, "speed", null, 3076000);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SdkHelpers.getSdkColumnDefinitions() + "," + SdkHelpers.getAllColumnDefinitions()
                    + "," + SdkHelpers.buildColumnDefinitions(MeasurementResult.SpeedField.values())
                    + "," + NetworkAddressRecord.getFieldNames() + " )");
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("drop table if exists speed");
            onCreate(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                List<String> statements = new ArrayList<>(SdkHelpers.getSdkUpgradeStatements(newVersion, oldVersion, "speed"));
                statements.addAll(SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "speed"));
                statements.addAll(SdkHelpers.getAddColumnStatements(newVersion, oldVersion, "speed",
                        MeasurementResult.SpeedField.values()));
                statements.addAll(NetworkAddressRecord.getAlterStatements(oldVersion, newVersion, "speed"));
                for (String statement : statements) {
                    database.execSQL(statement);
                }
                return;
            } catch (SQLException ignored) {
            }
            // The upgrade failed, so the table is recreated from scratch.
            onDowngrade(database, oldVersion, newVersion);
        }
    }
}

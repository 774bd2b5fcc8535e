/*
 * Holds one writable connection to the udp database and creates the udp table from four column
 * sets: SDK, core, UDP and network address. getInstance lazily creates both the holder and the
 * connection under the class lock, so callers invoke it before reading the static database field.
 * An upgrade adds the columns that each set introduced after the old version; any SQL failure
 * during an upgrade drops the table and recreates it empty.
 */
package app.sdk.core.measurement.udp;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.device.sensor.state.NetworkAddressRecord;
import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

import java.util.List;

/**
 * Process-wide holder for the "udp" SQLite database, kept like the video one: a row per SIM and
 * UDP test, with the SDK columns, the core measurement's columns, the test's and the device
 * addresses.
 */
public class UdpDatabase implements DatabaseProvider {
    public static UdpDatabase instance;
    public static SQLiteDatabase database;

    /**
     * Synchronized so that concurrent first calls open only one connection; the first open uses
     * SdkHelpers.appContext.
     */
    public static synchronized UdpDatabase getInstance() {
        if (instance == null) {
            instance = new UdpDatabase();
        }
        if (database == null) {
            database = new DatabaseHelper(SdkHelpers.appContext).getWritableDatabase();
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 3076000 is the same number that every UDP column gives as its version added.
            super(context, "udp", null, 3076000);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table udp (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SdkHelpers.getSdkColumnDefinitions()
                    + "," + SdkHelpers.getAllColumnDefinitions()
                    + "," + SdkHelpers.buildColumnDefinitions(UdpResult.UdpColumn.values())
                    + "," + NetworkAddressRecord.getFieldNames() + " )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                // The list returned here is extended in place with the statements of the other
                // three column sets, and all of them run in order.
                List<String> statements = SdkHelpers.getSdkUpgradeStatements(newVersion, oldVersion, "udp");
                statements.addAll(SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "udp"));
                statements.addAll(SdkHelpers.getAddColumnStatements(newVersion, oldVersion, "udp", UdpResult.UdpColumn.values()));
                statements.addAll(NetworkAddressRecord.getAlterStatements(oldVersion, newVersion, "udp"));
                for (String statement : statements) {
                    database.execSQL(statement);
                }
            } catch (SQLException e) {
                database.execSQL("drop table if exists udp");
                onCreate(database);
            }
        }
    }
}

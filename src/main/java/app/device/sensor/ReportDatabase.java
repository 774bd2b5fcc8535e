package app.device.sensor;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.device.sensor.state.NetworkAddressRecord;
import app.device.sensor.state.ProblemReport;
import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

import java.util.List;

/**
 * Process-wide holder for the "report" SQLite database, the CORE_X_REPORT rows that
 * EventDispatcher writes; all of its state is in static fields.
 */
public class ReportDatabase implements DatabaseProvider {
    public static ReportDatabase instance;
    public static DatabaseHelper helper;
    public static SQLiteDatabase database;

    public ReportDatabase() {
        helper = new DatabaseHelper();
    }

    /**
     * Creates the instance and opens the writable database on first use.
     */
    public static ReportDatabase getInstance() {
        if (instance == null || database == null) {
            synchronized (ReportDatabase.class) {
                if (instance == null) {
                    instance = new ReportDatabase();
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
            super(SdkHelpers.appContext, "report", null, 3076000);
        }

        /**
         * A row per SIM: the SDK columns, the core measurement's columns (the trigger's name
         * first), the report's RP_ columns and the device addresses.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table report (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SdkHelpers.getSdkColumnDefinitions() + ","
                    + SdkHelpers.getAllColumnDefinitions() + ","
                    + SdkHelpers.buildColumnDefinitions(ProblemReport.ProblemField.values()) + ","
                    + NetworkAddressRecord.getFieldNames() + " )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> statements = SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "report");
            statements.addAll(SdkHelpers.getAddColumnStatements(newVersion, oldVersion, "report",
                    ProblemReport.ProblemField.values()));
            statements.addAll(NetworkAddressRecord.getAlterStatements(oldVersion, newVersion, "report"));
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }
    }
}

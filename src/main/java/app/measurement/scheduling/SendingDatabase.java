/*
 * Keeps a log of upload attempts in a SQLite table named sending, one row per attempt, and answers
 * when each schedule last sent or last sent successfully. getInstance builds the singleton on
 * first use and opens the writable database into static fields that SendingRecord.save and the
 * queries share. The Column enum is the schema: each constant carries its Java type and the
 * version code it was added in. DatabaseHelper builds the table from all constants on create, and
 * on a version change runs statements it gets from SdkHelpers.
 */
package app.measurement.scheduling;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

import app.sdk.schema.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SendingDatabase implements DatabaseProvider {
    /**
     * instance and database are filled in lazily by getInstance, while dbHelper is reassigned by
     * every constructor call.
     */
    public static SendingDatabase instance;
    public static SQLiteDatabase database;
    public static DatabaseHelper dbHelper;

    /*
    Class represents a record from sending table
     */
    public static class SendingRecord {
        public String tableName;
        public long time;
        public long duration;
        public long rows;
        public final List<Integer> responseCodes = new ArrayList<>();
        public final List<Integer> rowsArray = new ArrayList<>();
        public long bytes;
        public long maxId;
        public long minId;
        public long maxTime;
        public long minTime;
        /**
         * Must be set before save, which calls schedule.name() after trimming and throws
         * NullPointerException on null before the row is inserted.
         */
        public UploadConfig.SendType schedule;

        public SendingRecord addResponseCode(int code) {
            responseCodes.add(code);
            return this;
        }

        public SendingRecord addRowsArrayEntry(int entry) {
            rowsArray.add(entry);
            return this;
        }

        /*
        Saves object to the database
         */
        public void save() {
            // Going through getInstance makes sure the static database used by the insert below is
            // open.
            SendingDatabase sendingDatabase = SendingDatabase.getInstance();
            // The table is trimmed through SdkHelpers with a limit of 1000 before each new row is
            // added.
            SdkHelpers.trimTable(sendingDatabase, "sending", 1000L);
            ContentValues values = new ContentValues();
            values.put(Column.TABLE_NAME.name(), tableName);
            values.put(Column.TIME.name(), time);
            values.put(Column.DURATION.name(), duration);
            values.put(Column.ROWS.name(), rows);
            values.put(Column.BYTES.name(), bytes);
            values.put(Column.UNCOMPRESSED_BYTES.name(), 0L); // always 0
            values.put(Column.MAX_ID.name(), maxId);
            values.put(Column.MIN_ID.name(), minId);
            values.put(Column.MIN_TIME.name(), minTime);
            values.put(Column.MAX_TIME.name(), maxTime);
            // Both lists are stored as JSON array text, e.g. row counts 10 and 5 become [10,5].
            values.put(Column.ROWS_ARRAY.name(), new JSONArray(rowsArray).toString());
            values.put(Column.RESPONSE_CODES.name(), new JSONArray(responseCodes).toString());
            values.put(Column.SCHEDULE.name(), schedule.name());
            // PARTIAL_SUCCESS is true when any one code is 2xx: codes 500 then 201 give true,
            // while an empty list or only 404 and 500 give false.
            boolean success = false;
            for (int responseCode : responseCodes) {
                if (responseCode >= 200 && responseCode < 300) {
                    success = true;
                    break;
                }
            }
            values.put(Column.PARTIAL_SUCCESS.name(), success);
            database.insert("sending", null, values);
        }
    }

    /**
     * Column.values() feeds both SdkHelpers builders, and name() of each constant is the SQL
     * column name used by save and the queries.
     */
    public enum Column implements ColumnSpec {
        TABLE_NAME(String.class, 4000),
        TIME(Long.class, 4000),
        DURATION(Long.class, 4000),
        ROWS(Long.class, 4000),
        UNCOMPRESSED_BYTES(Long.class, 4000),
        BYTES(Long.class, 4000),
        MAX_ID(Long.class, 4000),
        MIN_ID(Long.class, 4000),
        MAX_TIME(Long.class, 4000),
        MIN_TIME(Long.class, 4000),
        ROWS_ARRAY(String.class, 4018),
        RESPONSE_CODES(String.class, 4017),
        PARTIAL_SUCCESS(Boolean.class, 4019),
        SCHEDULE(String.class, 4020);

        public final Class type;

        /**
         * Version code in which the column was added, handed to the SdkHelpers builders through
         * getVersionAdded.
         */
        public final int version;

        Column(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        private static String getFieldList() {
            return SdkHelpers.buildColumnDefinitions(Column.values());
        }

        public static List<String> getFieldUpdateList(int newVersionCode, int oldVersionCode, String name) {
            return SdkHelpers.getAddColumnStatements(newVersionCode, oldVersionCode, name, Column.values());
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

    public static class DatabaseHelper extends SQLiteOpenHelper {
        // version number to upgrade database version
        // each time if you Add, Edit table, you need to change the database version.
        private static final int DATABASE_VERSION = 7_1_0_0_00;

        public DatabaseHelper(Context context) {
            super(context, "sending", null, DATABASE_VERSION);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each statement runs on its own, so one failing statement does not stop the rest.
            for (String sql : Column.getFieldUpdateList(newVersion, oldVersion, "sending")) {
                try {
                    db.execSQL(sql);
                } catch (Exception ignored) {
                    // column exists, ignore
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createCommand = "create table " + "sending" + " (_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + Column.getFieldList() + " )";

            try {
                db.execSQL(createCommand);
            } catch (Exception ignored) {
            }

        }
    }

    public SendingDatabase() {
        // Reads SdkHelpers.appContext at the time of the first getInstance call.
        dbHelper = new DatabaseHelper(SdkHelpers.appContext);
    }

    public static SendingDatabase getInstance() {
        //check to see that both database and dbHelper are valid
        if (instance == null || database == null) {
            // Both fields are checked again under the class lock so two threads do not each build
            // an instance, and a null database alone is reopened through the existing helper.
            synchronized (SendingDatabase.class) {
                if (instance == null)
                    instance = new SendingDatabase();
                if (database == null)
                    database = dbHelper.getWritableDatabase();
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }


    /*
    Returns the maximum entry time matching a given schedule
     */
    public long getMaxTimeForSchedule(UploadConfig.SendType sendType) {
        // returns 0 when no report was sent for the schedule
        return database.compileStatement("select max(" + Column.TIME + ") from " + "sending"
                + " where " + Column.SCHEDULE + "='" + sendType.name() + "'").simpleQueryForLong();
    }

    /**
     * Same query as getMaxTimeForSchedule but counts only rows whose PARTIAL_SUCCESS was stored as
     * 1, meaning at least one 2xx code.
     */
    public long getMaxSuccessTimeForSchedule(UploadConfig.SendType sendType) {
        // returns 0 when no successful report was sent for the schedule
        return database.compileStatement("select max(" + Column.TIME
                + ") from " + "sending" + " where "
                + Column.PARTIAL_SUCCESS + "=1 and " + Column.SCHEDULE + "='" + sendType.name() + "'").simpleQueryForLong();
    }

    /**
     * Moves the latest successful send of a schedule to now: successes at 1000 and 2000 leave 1000
     * alone and set TIME of the rows at 2000 to the current time.
     */
    public void updateTimeForSchedule(UploadConfig.SendType sendType) {

        long lastSuccessTime = database.compileStatement("select max(" + Column.TIME + ")"
                + " from " + "sending" + " where " + Column.PARTIAL_SUCCESS + "=1 and " + Column.SCHEDULE + "='" + sendType + "'").simpleQueryForLong();
        ContentValues values = new ContentValues();
        values.put(Column.TIME.name(), System.currentTimeMillis());
        // The filter matches on TIME and SCHEDULE only, so any row of that schedule at that exact
        // time is updated whatever its PARTIAL_SUCCESS.
        database.update("sending", values, Column.TIME + "=" + lastSuccessTime + " and " + Column.SCHEDULE + "='" + sendType + "'", null);
    }

}

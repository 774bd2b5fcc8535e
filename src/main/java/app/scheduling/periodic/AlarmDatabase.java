/*
 * Keeps, for each alarm name, the time it was last created, in a one-table SQLite database named
 * "alarms". A lazily created singleton sets up the static helper and the writable database.
 * getInstance must run before the instance methods, because they read the static database field
 * directly. Column definitions and upgrade statements come from the AlarmField enum through
 * SdkHelpers. A failed upgrade drops and recreates the table, which loses every stored time.
 */
package app.scheduling.periodic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;
import app.sdk.schema.ColumnSpec;

import java.util.List;

public class AlarmDatabase implements DatabaseProvider {

    public static AlarmDatabase instance;
    public static AlarmDbHelper helper;
    public static SQLiteDatabase database;

    /**
     * Each construction replaces the shared static helper; getInstance constructs only while
     * instance is null.
     */
    public AlarmDatabase() {
        helper = new AlarmDbHelper(SdkHelpers.appContext);
    }

    public static AlarmDatabase getInstance() {
        // The unsynchronized check skips locking once both fields exist. Inside the lock, instance
        // and database are created separately, so a database still null after the instance exists
        // gets opened on a later call.
        if (instance == null || database == null) {
            synchronized (AlarmDatabase.class) {
                if (instance == null) {
                    instance = new AlarmDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Each constant is one column of the alarms table: its name is the column name and its class
     * the value type. The int is reported through getVersionAdded; both columns report 4000.
     */
    public enum AlarmField implements ColumnSpec {

        /**
         * Common attributes.
         */
        NAME              (String.class, 4000),
        LAST_CREATE_TIME  (Long.class, 4000);

        public final Class type;
        public final int version;

        AlarmField(final Class type, final int version){
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName()
        {
            return this.name();
        }

        @Override
        public Class getType() {
            return this.type;
        }

        @Override
        public int getVersionAdded() {
            return this.version;
        }

        private static String getFieldList(){
            return SdkHelpers.buildColumnDefinitions(AlarmField.values());
        }

        public static List<String> getFieldUpdateList(final int newVersion, final int oldVersion, final String tableName){
            return SdkHelpers.getAddColumnStatements(newVersion, oldVersion, tableName, AlarmField.values());
        }
    }

    @Override
    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    /**
     * Returns 0 when no row matches, because simpleQueryForLong throws SQLiteDoneException on an
     * empty result. A name that was never saved therefore reads as time 0.
     */
    public long getLastCreateTime(String name)
    {
        long lastCreateTimeNow;
        try (SQLiteStatement statement = database
                .compileStatement("select " + AlarmField.LAST_CREATE_TIME + " from " + "alarms" + " where " + AlarmField.NAME + "=?")) {
            // String.valueOf turns a null name into the text "null".
            statement.bindString(1, String.valueOf(name));
            lastCreateTimeNow = statement.simpleQueryForLong();
        }
        catch (SQLiteDoneException reason)
        {
            lastCreateTimeNow = 0;
        }

        return lastCreateTimeNow;
    }

    /**
     * Deleting and then inserting, instead of updating, leaves one row for the name after each
     * save. Delete errors are ignored so that the insert still runs.
     */
    public void saveLastCreateTime(String name, long createTime)
    {
        SQLiteDatabase db = getDatabase();
        StringBuilder query = new StringBuilder("delete from ");
        query.append("alarms").append(" where ").append(AlarmField.NAME).append(" = ?");
        String queryStr = query.toString();
        try
        {
            db.execSQL(queryStr, new Object[] {String.valueOf(name)});
        }
        catch (Exception e)
        {
        }
        ContentValues values = new ContentValues();
        values.put(AlarmField.NAME.name(), name);
        values.put(AlarmField.LAST_CREATE_TIME.name(), createTime);
        db.insert("alarms", null, values);
    }

    public static class AlarmDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "alarms";
        /**
         * SQLiteOpenHelper compares this number with the version stored in the file, and a
         * difference triggers onUpgrade or onDowngrade.
         */
        private static final int DATABASE_VERSION = 71000000;

        /**
         * Instantiates a new alarm db helper.
         *
         * @param context the context
         */
        public AlarmDbHelper(final Context context)
        {
            super(context,
                    DATABASE_NAME,
                    null,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            final StringBuilder statement = new StringBuilder();
            statement.append("create table ");
            statement.append(DATABASE_NAME);
            statement.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            statement.append(AlarmField.getFieldList());
            statement.append(" )");

            final String statementString = statement.toString();

            try {
                db.execSQL(statementString);
            } catch(Exception e) {
            }
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // A downgrade takes the upgrade path, so the field list is built with newVersion lower
            // than oldVersion.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Statements run in order. The first one that throws stops the loop, and the table is
            // then dropped and rebuilt empty.
            final List statements = AlarmField.getFieldUpdateList(newVersion, oldVersion, DATABASE_NAME);

            try
            {
                for (final Object statement : statements)
                {
                    final String statementString = (String) statement;
                    db.execSQL(statementString);
                }
            }
            catch (Exception exception)
            {
                try
                {
                    // The drop is guarded on its own so that a missing table does not prevent
                    // onCreate from running.
                    db.execSQL("DROP TABLE " + DATABASE_NAME);
                }
                catch (Exception e)
                {
                }
                onCreate(db);
            }
        }
    }
}

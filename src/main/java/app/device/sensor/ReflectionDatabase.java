/*
 * Holds the SQLite database for reflection results, in one table whose columns come from
 * ReflectionResultKey plus the shared SDK columns. getInstance lazily creates the singleton, whose
 * constructor builds the static helper, and then opens the writable database through that helper
 * under a class lock. The helper creates the table on first open, rebuilds it empty on downgrade,
 * and applies column additions on upgrade, dropping and rebuilding the table if any of those
 * statements fails.
 */
package app.device.sensor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.telemetry.DatabaseProvider;
import app.reflection.ReflectionResult.ReflectionResultKey;
import app.helpers.SdkHelpers;
import app.sdk.schema.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

public class ReflectionDatabase implements DatabaseProvider {

    public static volatile ReflectionDatabase instance;
    /**
     * Static and set by every constructor call. getInstance creates the instance before it calls
     * getWritableDatabase, so the helper is set by then.
     */
    public static ReflectionDbHelper helper;
    public static volatile SQLiteDatabase database;

    public ReflectionDatabase() {
        helper = new ReflectionDbHelper(SdkHelpers.appContext);
    }

    public static class ReflectionDbHelper extends SQLiteOpenHelper {
        public ReflectionDbHelper(Context context) {
            // 3076000 is the schema version. SQLiteOpenHelper calls onUpgrade when the stored
            // version is lower and onDowngrade when it is higher.
            super(context, "reflection", null, 3076000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            List<String> statements = new ArrayList<>();

            statements.add(
                    "create table reflection (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + SdkHelpers.buildColumnDefinitions(ReflectionResultKey.values()) + ","
                            + SdkHelpers.getSdkColumnDefinitions() + " )");

            // A failed create is swallowed, which leaves the database without the table.
            for (String statement : statements) {
                try {
                    db.execSQL(statement);
                } catch (Exception ignored) {

                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // A downgrade discards all stored rows before the table is recreated.
                db.execSQL("drop table reflection");
            } catch (Exception ignored) {

            }
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old, int next) {
            try {
                List<String> upgrades = new ArrayList<>();

                // The fixed legacy alter statements run first, then the per-key and SDK column
                // additions for the range from the old version to the new one.
                upgrades.addAll(buildAddColumnSql(old));
                upgrades.addAll(
                        SdkHelpers.getAddColumnStatements(next, old, "reflection", ReflectionResultKey.values()));
                upgrades.addAll(SdkHelpers.getSdkUpgradeStatements(next, old, "reflection"));

                for (String upgrade : upgrades) {
                    db.execSQL(upgrade);
                }
            } catch (SQLException e) {
                try {
                    db.execSQL("drop table reflection");
                } catch (Exception ignored) {

                }
                onCreate(db);
            }
        }
    }

    /**
     * Returns nothing when oldVersion is above 3066000, e.g. 3070000. Otherwise it adds the keys
     * whose versionAdded is at most 3039000.
     */
    public static List<String> buildAddColumnSql(int oldVersion) {
        List<String> alterStatements = new ArrayList<>();
        if(oldVersion>3066000){
            return alterStatements;
        }

        ReflectionResultKey[] keys = ReflectionResultKey.values();
        for (int i = 0; i < keys.length; i++) {
            ColumnSpec column = keys[i];

            if (column.getVersionAdded() <= 3039000) {
                alterStatements.add("alter table reflection add column " + column.getName() + " " + SdkHelpers.getSqlType(column.getType()));
            }
        }
        return alterStatements;
    }

    public static ReflectionDatabase getInstance() {
        // The unlocked check skips the lock once both fields are set. The re-check under the lock
        // uses the volatile fields to see other threads' writes. database is reopened if it was
        // cleared, even when the instance already exists.
        if (instance == null || database == null) {
            synchronized (ReflectionDatabase.class) {
                if (instance == null) {
                    instance = new ReflectionDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override public SQLiteDatabase getDatabase() {
        return database;
    }
}

/*
 * Opens one writable SQLite database called video through a lazily created singleton and keeps its
 * schema: a video table with an autoincrement _id plus SDK, shared, video-specific and network
 * address columns. getInstance must run before the static database field is read, which is why the
 * tasks call it first. An upgrade adds the columns for the versions in between. When any upgrade
 * statement fails, or on a downgrade, the table is dropped and recreated, so its rows are lost.
 */
package app.device.sensor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.measurement.playback.VideoColumn;
import app.device.sensor.state.NetworkAddressRecord;
import app.helpers.SdkHelpers;
import app.telemetry.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

public class VideoDatabase implements DatabaseProvider {
    public static volatile VideoDatabase instance;
    /**
     * Static, and replaced whenever the constructor runs, which getInstance limits to the first
     * creation.
     */
    public static DatabaseHelper helper;
    public static volatile SQLiteDatabase database;

    public VideoDatabase() {
        helper = new DatabaseHelper(SdkHelpers.appContext);
    }

    public static VideoDatabase getInstance() {
        // The check without the lock skips locking once both are set. Inside the lock, instance
        // and database are checked separately, so only the missing one is created, by a single
        // thread.
        if (instance == null || database == null) {
            synchronized (VideoDatabase.class) {
                if (instance == null) {
                    instance = new VideoDatabase();
                }
                if (database == null) {
                    // Opening the database runs onCreate, onUpgrade or onDowngrade when the stored
                    // version differs from the helper's.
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
        public DatabaseHelper(Context context) {
            // This version number is compared with the one stored in the file to decide which of
            // onCreate, onUpgrade or onDowngrade runs.
            super(context, "video", null, 3076000);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            ArrayList<String> statements = new ArrayList<>();
            // The column groups are joined with commas into a single create statement after the
            // _id key.
            statements.add("create table video (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SdkHelpers.getSdkColumnDefinitions()
                    + "," + SdkHelpers.getAllColumnDefinitions() + "," + SdkHelpers.buildColumnDefinitions(VideoColumn.values())
                    + "," + NetworkAddressRecord.getFieldNames() + " )");
            for (String statement : statements) {
                try {
                    // A failed statement is swallowed, and the database keeps whatever schema it
                    // already had.
                    database.execSQL(statement);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                // A failed drop, for example when the table is missing, is ignored so that
                // onCreate still runs.
                database.execSQL("drop table video");
            } catch (Exception ignored) {
            }
            onCreate(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                List<String> statements = SdkHelpers.getSdkUpgradeStatements(newVersion, oldVersion, "video");
                statements.addAll(SdkHelpers.getAddColumnStatements(newVersion, oldVersion, "video", VideoColumn.values()));
                statements.addAll(NetworkAddressRecord.getAlterStatements(oldVersion, newVersion, "video"));
                statements.addAll(SdkHelpers.getAllUpgradeStatements(newVersion, oldVersion, "video"));
                for (String statement : statements) {
                    // The first SQLException stops the loop and falls through to the rebuild.
                    // Statements that already ran stay applied until the drop.
                    database.execSQL(statement);
                }
                // On success this return skips the rebuild below.
                return;
            } catch (SQLException ignored) {
            }
            // The upgrade failed, so the table is recreated from scratch.
            try {
                database.execSQL("drop table video");
            } catch (Exception ignored) {
            }
            onCreate(database);
        }
    }
}

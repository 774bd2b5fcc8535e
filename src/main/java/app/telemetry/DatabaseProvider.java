/*
 * Abstraction for any component that hands out an SQLite database.
 */
package app.telemetry;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
    SQLiteDatabase getDatabase();
}

package app.device.measure;

import android.database.Cursor;

import app.telemetry.DatabaseProvider;

/**
 * A measurement whose results are stored in a table and read back in id order for upload.
 */
public interface StoredTask {
    DatabaseProvider getDatabase();

    /**
     * Removes the uploaded rows fromId to toId, both inclusive.
     */
    void deleteRows(int fromId, int toId);

    /**
     * Returns the oldest rows first; the cursor is the caller's to close.
     */
    Cursor queryRows();

    String getTableName();
}

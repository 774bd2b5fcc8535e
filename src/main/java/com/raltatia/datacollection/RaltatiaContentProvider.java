package com.raltatia.datacollection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Shares the SDK's stored values between its processes: the encrypted API key (kept as
 * key_client_key, where ApiKeyParser reads it) and the device id. Each path names one column;
 * a query answers one row with that column.
 */
public class RaltatiaContentProvider extends ContentProvider {

    /** Code of the api_key path. */
    public static int c = 1;

    public static Uri b(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".raltatiaprovider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String column = uri.getLastPathSegment();
        String value = null;
        if ("api_key".equals(column)) {
            value = preferences().getString("key_client_key", null);
        } else if ("device_id_time".equals(column)) {
            value = preferences().getString("DEVICE_ID_TIME", null);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{column}, 1);
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"api_key".equals(uri.getLastPathSegment()) || values == null) {
            return 0;
        }
        preferences().edit().putString("key_client_key", values.getAsString("encrypted_api_key")).apply();
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

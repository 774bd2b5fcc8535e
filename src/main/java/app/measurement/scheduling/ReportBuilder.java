package app.measurement.scheduling;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.device.measure.StoredTask;
import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the daily report that PayloadUploader posts: the SDK's version fields, the sends of the
 * last day from the sending table, and the day aggregates that the core keeps beside its rows
 * (network_type_day, data_use_day).
 */
public class ReportBuilder {

    public JSONObject buildPayload() {
        JSONObject payload = new JSONObject();
        try {
            ContentValues versions = SdkHelpers.fillSdkContentValues(new ContentValues());
            for (String key : versions.keySet()) {
                payload.put(key, versions.get(key));
            }
            long now = System.currentTimeMillis();
            payload.put("TIME", now);
            payload.put("sending", readRows(SendingDatabase.getInstance().getDatabase(),
                    "select * from sending where " + SendingDatabase.Column.TIME + " > ? order by _id",
                    String.valueOf(now - 86400000L)));
            StoredTask core = (StoredTask) MeasurementType.CORE.getMeasurement();
            if (core != null) {
                SQLiteDatabase db = core.getDatabase().getDatabase();
                payload.put("network_type_day", readRows(db, "select * from network_type_day"));
                payload.put("data_use_day", readRows(db, "select * from data_use_day"));
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused; the tables hold none.
        }
        return payload;
    }

    public static JSONArray readRows(SQLiteDatabase db, String sql, String... args) {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.put(ReportUploader.toJson(cursor));
            }
        } catch (SQLiteException e) {
            // A table that does not exist yet gives an empty list.
        }
        return rows;
    }
}

package app.measurement.scheduling;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.RemoteConfig;
import app.device.measure.StoredTask;
import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;
import app.telemetry.CsvExporter;
import app.telemetry.DatabaseProvider;
import app.telemetry.HmacUtil;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared uploader of stored measurements. It posts a measurement's stored rows as JSON to the
 * data endpoint of its type, signed like every upload, deletes the rows the server took and
 * records the send in the sending table. A send that fails keeps its rows for the next one.
 */
public class ReportUploader extends UploadConfig {

    public static final class Holder {
        public static final ReportUploader INSTANCE = new ReportUploader();
    }

    /**
     * STANDARD is the scheduled send and posts batch after batch until the table is empty.
     * IMMEDIATE follows a measurement that has just stored its row and posts one batch.
     */
    public enum UploadMode {
        STANDARD, IMMEDIATE
    }

    public ReportUploader() {
        super(null, null);
    }

    /**
     * clientInfo must hold the credentials (an ApiKeyParser) before this is called.
     */
    public void onMeasurementEnded(MeasurementType type, StoredTask measurement, DatabaseProvider data,
                                   UploadMode mode, RemoteConfig remoteConfig) {
        apiConfig = remoteConfig;
        ApiKeyParser credentials = (ApiKeyParser) clientInfo;
        ScheduleGate gate = ScheduleGate.Holder.instance;
        String url = gate.buildUrl(credentials, type);
        SendingDatabase.SendingRecord record = new SendingDatabase.SendingRecord();
        record.tableName = measurement.getTableName();
        record.schedule = UploadConfig.SendType.STANDARD;
        record.minId = Long.MAX_VALUE;
        record.minTime = Long.MAX_VALUE;
        long startTime = System.currentTimeMillis();
        long lastMaxId = -1;
        // With auto export on (SynchronousService), the rows are also written to a CSV file first.
        // Until the flag is set in this process, the preference SynchronousService stored holds it.
        if (SdkHelpers.autoExport != null ? SdkHelpers.autoExport : SdkHelpers.appContext
                .getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getBoolean("autoExport", false)) {
            try (Cursor rows = measurement.queryRows()) {
                new CsvExporter(SdkHelpers.appContext, record.tableName).writeCursor(rows);
            } catch (IOException ignored) {
            }
        }
        while (true) {
            JSONArray rows = new JSONArray();
            long minId = Long.MAX_VALUE;
            long maxId = -1;
            // The rows come from the measurement's own query, oldest first.
            Cursor cursor = measurement.queryRows();
            try {
                int idIndex = cursor.getColumnIndex("_id");
                int timeIndex = cursor.getColumnIndex("TIME");
                while (cursor.moveToNext()) {
                    rows.put(toJson(cursor));
                    long id = cursor.getLong(idIndex);
                    minId = Math.min(minId, id);
                    maxId = Math.max(maxId, id);
                    if (timeIndex >= 0) {
                        record.minTime = Math.min(record.minTime, cursor.getLong(timeIndex));
                        record.maxTime = Math.max(record.maxTime, cursor.getLong(timeIndex));
                    }
                }
            } finally {
                cursor.close();
            }
            // Nothing left, or rows that a previous batch already sent: stop.
            if (rows.length() == 0 || maxId <= lastMaxId) {
                break;
            }
            byte[] body = rows.toString().getBytes(StandardCharsets.UTF_8);
            int responseCode = post(url, body, credentials);
            record.addResponseCode(responseCode).addRowsArrayEntry(rows.length());
            record.bytes += body.length;
            record.minId = Math.min(record.minId, minId);
            record.maxId = Math.max(record.maxId, maxId);
            if (responseCode < 200 || responseCode >= 300) {
                break;
            }
            record.rows += rows.length();
            measurement.deleteRows((int) minId, (int) maxId);
            lastMaxId = maxId;
            if (mode == UploadMode.IMMEDIATE) {
                break;
            }
        }
        if (record.responseCodes.isEmpty()) {
            return;
        }
        if (record.minTime == Long.MAX_VALUE) {
            record.minTime = 0;
        }
        record.duration = System.currentTimeMillis() - startTime;
        record.time = System.currentTimeMillis();
        record.save();
    }

    /**
     * Posts the body with the client id and the body's signature. 0 stands for no response.
     */
    public static int post(String url, byte[] body, ApiKeyParser credentials) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Accept", "*/*");
        requestBuilder.addHeader("X-CLIENT-ID", credentials.clientId);
        requestBuilder.method("POST", HmacUtil.jsonRequestBody(body));
        HmacUtil.addSignatureHeaders(body, requestBuilder, credentials.clientSecret);
        try (Response response = SdkHelpers.getHttpClient().newCall(requestBuilder.build()).execute()) {
            return response.code();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * One row as a JSON object keyed by column name; blobs are sent as Base64.
     */
    public static JSONObject toJson(Cursor cursor) {
        JSONObject row = new JSONObject();
        try {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i);
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(name, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(name, cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row.put(name, Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        row.put(name, JSONObject.NULL);
                        break;
                    default:
                        row.put(name, cursor.getString(i));
                }
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused; SQLite stores none.
        }
        return row;
    }
}

package app.device.sensor;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.measure.StoredTask;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.DatabaseProvider;
import app.telemetry.LocationPrefs;
import e.c.a.apikey.ApiKeyParser;

/**
 * Dispatches one finished result, a survey's ProblemReport for one, as a CORE_X_REPORT: it is
 * stored with the core snapshot as a row per SIM of the "report" table, which the uploader then
 * sends at once.
 */
public class EventDispatcher extends FinishListenerHub implements Instruction, StoredTask {
    public final MeasurementOutput result;

    public EventDispatcher(MeasurementOutput result) {
        this.result = result;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_REPORT;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    /**
     * Takes the core snapshot beside the report, then on a thread of its own writes a row per SIM
     * (when the event saves results) and has the uploader send the table before it finishes.
     */
    @Override
    public void perform(final AnalyticsEvent event) {
        event.time = System.currentTimeMillis();
        final CoreSnapshot snapshot = new CoreSnapshot(event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (event.saveResult) {
                    ReportDatabase.getInstance();
                    for (CoreResult row : snapshot.rows(event.name, result)) {
                        ContentValues values = new ContentValues();
                        SdkHelpers.fillSdkContentValues(values);
                        row.fillContentValues(values);
                        ReportDatabase.database.insert("report", null, values);
                    }
                }
                // Credentials are reloaded on the shared uploader, as the standard send does.
                ReportUploader uploader = ReportUploader.Holder.INSTANCE;
                uploader.clientInfo = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
                RemoteConfig remoteConfig = ConfigSelector.InstanceHolder.instance.remoteConfig;
                uploader.onMeasurementEnded(getType(), EventDispatcher.this, ReportDatabase.getInstance(),
                        ReportUploader.UploadMode.IMMEDIATE, remoteConfig);
                notifyFinish();
            }
        }, "EventDispatcher").start();
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }

    @Override
    public DatabaseProvider getDatabase() {
        return ReportDatabase.getInstance();
    }

    /**
     * Deletes the inclusive id range.
     */
    @Override
    public void deleteRows(int fromId, int toId) {
        ReportDatabase.getInstance();
        ReportDatabase.database.delete("report", "_id>=? AND _id<=?",
                new String[]{String.valueOf(fromId), String.valueOf(toId)});
    }

    /**
     * The oldest rows first, at most 1000; the cursor is the caller's to close.
     */
    @Override
    public Cursor queryRows() {
        ReportDatabase.getInstance();
        return ReportDatabase.database.rawQuery("select * from report order by _id asc limit 1000", null);
    }

    @Override
    public String getTableName() {
        return "report";
    }
}

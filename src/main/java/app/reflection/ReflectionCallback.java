package app.reflection;

import android.content.ContentValues;

import com.raltatia.reflection.ReflectorListener;

import e.c.a.apikey.ApiKeyParser;
import app.sdk.config.ConfigSource;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.ReflectionDatabase;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import app.measurement.scheduling.ScheduleGate;
import app.telemetry.LocationPrefs;

import org.json.JSONObject;

/**
 * Listener passed to ReflectorRunner by ReflectionMeasurement.startReflector. What the reflector
 * read, or its error, becomes the measurement's result; the row is stored and reported when the
 * event saves results.
 */
public class ReflectionCallback implements ReflectorListener {
    public final ReflectionMeasurement measurement;
    public final ConfigSource configSource;
    public final AnalyticsEvent event;

    public ReflectionCallback(ReflectionMeasurement measurement, ConfigSource configSource,
                              AnalyticsEvent event) {
        this.measurement = measurement;
        this.configSource = configSource;
        this.event = event;
    }

    @Override
    public void onResult(JSONObject values) {
        measurement.result.reflection = values.toString();
        saveResult();
        measurement.notifyFinish();
    }

    /**
     * reportError puts {"ERROR":"<status>"} in the result and finishes; the error row is stored
     * after that.
     */
    @Override
    public void onError(ReflectionStatus status) {
        measurement.reportError(status);
        saveResult();
    }

    private void saveResult() {
        if (!event.saveResult) {
            return;
        }
        ReflectionDatabase.getInstance();
        ContentValues values = new ContentValues();
        SdkHelpers.fillSdkContentValues(values);
        measurement.result.fillContentValues(values);
        ReflectionDatabase.database.insert("reflection", null, values);
        // The config is the one the run started with.
        ScheduleGate reportPolicy = ScheduleGate.Holder.instance;
        reportPolicy.config = configSource;
        if (event.allowUpload && reportPolicy.isReportable(measurement.getType())) {
            ReportUploader reporter = ReportUploader.Holder.INSTANCE;
            reporter.clientInfo = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
            reporter.onMeasurementEnded(measurement.getType(), measurement, ReflectionDatabase.getInstance(),
                    ReportUploader.UploadMode.IMMEDIATE, (RemoteConfig) configSource);
        }
    }
}

package com.raltatia.datacollection.sending;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigSelector;
import app.device.sensor.MeasurementCore;
import app.device.sensor.MeasurementType;
import app.measurement.scheduling.ReportUploader;
import app.telemetry.LocationPrefs;

/**
 * The first send of the core's readings, a while after collection starts instead of at the first
 * standard send. CollectionScheduler schedules it as this job from API 26 and as the
 * SendingCoreReceiver alarm below that; after it, is_first_core_reading_sent keeps it from being
 * scheduled again.
 */
@TargetApi(Build.VERSION_CODES.O)
public class SendingCoreService extends JobService {

    public static int jobId = -1930356100;

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendCoreReadings(getApplicationContext());
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Uploads the stored core rows at once, then marks the first reading as sent.
     */
    public static void sendCoreReadings(Context context) {
        try {
            MeasurementCore core = new MeasurementCore();
            ReportUploader uploader = ReportUploader.Holder.INSTANCE;
            uploader.clientInfo = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
            uploader.onMeasurementEnded(MeasurementType.CORE, core, core.getDatabase(),
                    ReportUploader.UploadMode.IMMEDIATE, ConfigSelector.InstanceHolder.instance.remoteConfig);
        } catch (RuntimeException e) {
            // A failed send leaves the rows to the standard send.
        }
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
               .edit()
               .putBoolean("is_first_core_reading_sent", true)
               .apply();
    }
}

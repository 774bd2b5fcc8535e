package app.device.sensor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.android.util.Utils;
import com.measurement.core.config.Config;
import com.measurement.core.config.ConfigManager;
import com.measurement.core.reporting.ReportPolicy;
import com.measurement.core.reporting.ResultReporter;
import com.measurement.core.support.AppSettings;
import app.telemetry.DatabaseProvider;
import com.measurement.core.tasks.base.VideoTestEngine;
import com.measurement.core.tasks.components.DeviceStateTask;
import com.measurement.core.tasks.components.LocationData;
import com.measurement.core.tasks.components.LocationResult;
import com.measurement.core.tasks.components.LocationTask;
import app.telephony.monitor.Monitor;
import app.device.measure.ListenerProvider;
import app.device.measure.StoredTask;
import app.device.sensor.instruction.Instruction;
import com.measurement.core.tasks.tests.TestListener;
import com.measurement.core.upload.UploadClient;
import app.sdk.data.result.MeasurementOutput;
import com.measurement.sdk.shared.base.data.video.VideoTestSettings;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one video test beside the telephony, device state and location tasks, then stores and
 * reports a row per SIM in the "video" table.
 */
public class VideoTask extends FinishListenerHub implements Instruction, ListenerProvider, StoredTask {
    public static AtomicBoolean running = new AtomicBoolean(false);
    public MeasurementCore telephonyTask;
    public transient VideoTestSettings videoTestSettings;
    public VideoTestEngine videoTestEngine;
    public DeviceStateTask deviceStateTask;
    public LocationTask locationTask;
    public VideoTaskResult result;
    public transient TestListener engineListener;

    @Override
    public DatabaseProvider getDatabase() {
        return VideoDatabase.getInstance();
    }

    /**
     * Same inclusive-range delete and vacuum as the speed task; errors are swallowed.
     */
    @Override
    public void deleteRows(int fromId, int toId) {
        VideoDatabase.getInstance();
        SQLiteDatabase database = VideoDatabase.database;
        String sql = "delete from video where _id >= " + fromId + " AND _id <= " + toId;
        try {
            database.execSQL(sql);
        } catch (Exception ignored) {
        }
        try {
            database.execSQL("vacuum;");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the oldest rows first, at most 1000 per call. The returned cursor is the caller's to
     * close.
     */
    @Override
    public Cursor queryRows() {
        VideoDatabase.getInstance();
        return VideoDatabase.database.rawQuery("select * from video order by _id asc limit 1000", null);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        return new MeasurementCore().getRequiredListeners();
    }

    @Override
    public int getTimeRequired() {
        int timeRequired = telephonyTask.getTimeRequired();
        // At least 2500. The same number is also used below as a wait in seconds.
        return Math.max(timeRequired, 2500);
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    /**
     * A null params or an already running test returns without doing anything.
     */
    public void runVideoTest(final CellMeasurementInstruction params, TestListener listener) {
        if (params == null) {
            return;
        }
        if (running.get()) {
            return;
        }
        prepare();
        params.time = System.currentTimeMillis();
        AnalyticsEvent childParams = new AnalyticsEvent(params);
        childParams.saveResult = false;
        // Counts down once the telephony, device state and location tasks have finished.
        final CountDownLatch tasksFinished = new CountDownLatch(3);
        videoTestEngine = new VideoTestEngine(videoTestSettings);
        synchronized (videoTestEngine.errorListeners) {
        }
        (telephonyTask = new MeasurementCore()).perform(childParams);
        telephonyTask.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                // Each listener removes itself on its first call, so each child task counts down
                // once.
                VideoTask.this.telephonyTask.removeOnFinishListener(this);
                tasksFinished.countDown();
            }
        });
        (deviceStateTask = new DeviceStateTask()).perform(childParams);
        deviceStateTask.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                VideoTask.this.deviceStateTask.removeOnFinishListener(this);
                tasksFinished.countDown();
            }
        });
        (locationTask = new LocationTask()).perform(childParams);
        locationTask.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                VideoTask.this.locationTask.removeOnFinishListener(this);
                tasksFinished.countDown();
            }
        });
        engineListener = new TestListener() {
            @Override
            public void onComplete() {
                try {
                    // The wait lasts up to getTimeRequired() seconds, so a value of 3000 means up
                    // to 3000 s, and ends early once all three tasks count down. An interrupt is
                    // ignored, and the code goes on with whatever results exist.
                    tasksFinished.await(VideoTask.this.getTimeRequired(), TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                VideoTask task = VideoTask.this;
                AnalyticsEvent taskParams = params;
                // Null SIM entries are not skipped. They still produce a row holding only the
                // engine and device state results.
                for (MeasurementOutput simResult : task.telephonyTask.getTelephonyResults().values()) {
                    CoreResult coreResult = (CoreResult) simResult;
                    if (coreResult != null) {
                        coreResult.name = taskParams.name;
                        LocationResult locationResult = (LocationResult) task.locationTask.retrieveResult();
                        LocationData location = locationResult.getLocation();
                        if (location != null && location.latitude != 0.0) {
                            coreResult.results.put(LocationResult.class, locationResult);
                        }
                    }
                    VideoTaskResult.Builder builder = new VideoTaskResult.Builder();
                    builder.add(task.videoTestEngine.result);
                    builder.add(coreResult);
                    DeviceStateTask deviceState = task.deviceStateTask;
                    deviceState.notifyFinish();
                    builder.add(deviceState.result);
                    task.result = new VideoTaskResult(builder);
                    // Storing and reporting both need saveResult, and reporting happens once per
                    // saved row.
                    if (taskParams.saveResult) {
                        VideoDatabase.getInstance();
                        VideoTaskResult savedResult = task.result;
                        ContentValues values = new ContentValues();
                        Utils.putCommonValues(values);
                        savedResult.fillContentValues(values);
                        VideoDatabase.database.insert("video", null, values);
                        // The config is read fresh here, at completion time.
                        Config config = ConfigManager.Holder.INSTANCE.config;
                        ReportPolicy reportPolicy = ReportPolicy.Holder.INSTANCE;
                        reportPolicy.config = config;
                        if (reportPolicy.shouldReport(task.getType())) {
                            UploadClient uploadClient = UploadClient.create(AppSettings.Holder.INSTANCE);
                            ResultReporter reporter = ResultReporter.Holder.INSTANCE;
                            reporter.uploadClient = uploadClient;
                            reporter.report(task.getType(), task, VideoDatabase.getInstance(),
                                    ResultReporter.Mode.IMMEDIATE, config);
                        }
                    }
                }
                // Cleanup and finish() run only when running was true, and getAndSet makes that
                // happen at most once per set.
                if (VideoTask.running.getAndSet(false)) {
                    VideoTestEngine engine = task.videoTestEngine;
                    if (engine != null) {
                        TestListener listenerToRemove = task.engineListener;
                        synchronized (engine.completeListeners) {
                            engine.completeListeners.remove(listenerToRemove);
                        }
                        VideoTestEngine progressEngine = task.videoTestEngine;
                        synchronized (progressEngine.progressListeners) {
                            progressEngine.progressListeners.remove(null);
                        }
                        VideoTestEngine errorEngine = task.videoTestEngine;
                        synchronized (errorEngine.errorListeners) {
                            errorEngine.errorListeners.remove(null);
                        }
                        task.engineListener = null;
                    }
                    task.notifyFinish();
                }
            }
        };
        videoTestEngine.addListener(engineListener);
        videoTestEngine.perform(params);
    }

    @Override
    public void perform(AnalyticsEvent params) {
        // Wraps plain AnalyticsEvent, so runVideoTest always gets CellMeasurementInstruction.
        runVideoTest(params instanceof CellMeasurementInstruction ? (CellMeasurementInstruction) params : new CellMeasurementInstruction(params), null);
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }

    @Override
    public String getTableName() {
        return "video";
    }
}

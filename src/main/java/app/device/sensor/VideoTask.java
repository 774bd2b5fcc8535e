/*
 * runVideoTest uses a static flag so that only one video run is active process-wide. It creates
 * the playback session and buffer engine, snapshots the core, device state and location tasks, and
 * registers a completion listener. That listener writes a row for each SIM when saving is on,
 * uploads after each saved row if the policy allows, then clears the flag, detaches itself from
 * the engine and finishes. perform adapts any AnalyticsEvent into a video instruction. Rows are
 * paged and deleted by id range, as in the speed table.
 */
package app.device.sensor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.measurement.playback.PlaybackSession;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.datacollection.transfer.IntensiveTransferStopper;
import app.datacollection.transfer.PlaybackBufferTask;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import app.measurement.scheduling.ScheduleGate;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.measurements.video.MeasurementRequest;
import app.sdk.measurements.video.impl.VideoRequest;
import app.sdk.network.RequestOptions;
import app.speedtest.core.CompletionListener;
import app.telemetry.DatabaseProvider;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.NetworkStateTracker;
import app.telephony.monitor.Monitor;
import app.device.measure.ListenerProvider;
import app.device.measure.StoredTask;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.LocationPrefs;

import e.c.a.apikey.ApiKeyParser;
import sdk.measurement.connectivity.NetworkMonitor;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one video test beside the telephony, device state and location tasks, then stores and
 * reports a row per SIM in the "video" table. The variants give the platform name and how a video
 * source (through the URL template, when there is one) becomes the media that the player loads.
 */
public class VideoTask extends IntensiveTransferStopper implements Instruction, ListenerProvider, StoredTask {
    /**
     * Static and shared by all video task variants. getAndSet lets only one caller at a time move
     * it from false to true.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null for the base task built with the no-argument constructor.
     */
    public final String urlTemplate;
    public MeasurementCore core;
    public transient PlaybackSession playbackSession;
    public PlaybackBufferTask videoTestEngine;
    public NetworkStateTracker deviceState;
    public LocationMeasurement location;
    public VideoTaskResult result;
    /**
     * Kept so that cleanup can remove exactly this listener from the engine.
     */
    public transient CompletionListener engineListener;

    public VideoTask() {
        this(null);
    }

    /**
     * The template's %s takes the source of the video test config.
     */
    public VideoTask(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public String getName() {
        return "YOUTUBE";
    }

    /**
     * The request that resolves the page or media URL to what the player loads.
     */
    public MeasurementRequest createRequest(String videoUrl) {
        // Each request gets a new network monitor built from the process-wide context and
        // permissions.
        NetworkMonitor networkMonitor = new NetworkMonitor(SdkHelpers.appContext,
                PermissionsChecker.Holder.instance, ProcessEnvironment.getInstance());
        return new VideoRequest(networkMonitor, new RequestOptions(), videoUrl);
    }

    @Override
    public DatabaseProvider getDatabase() {
        return VideoDatabase.getInstance();
    }

    @Override
    public void deleteRows(int fromId, int toId) {
        VideoDatabase.getInstance();
        SQLiteDatabase database = VideoDatabase.database;
        // Both bounds are inclusive, and failures of the delete or the vacuum are swallowed.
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

    @Override
    public Cursor queryRows() {
        VideoDatabase.getInstance();
        // Returns at most the 1000 lowest ids, in ascending order; the caller closes the cursor.
        return VideoDatabase.database.rawQuery("select * from video order by _id asc limit 1000", null);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        return new MeasurementCore().getRequiredListeners();
    }

    @Override
    public int getTimeRequired() {
        int timeRequired = core.getTimeRequired();
        // At least 2500 ms.
        return Math.max(timeRequired, 2500);
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    public void runVideoTest(final VideoTestInstruction params, CompletionListener listener) {
        // A null instruction returns without touching the running flag.
        if (params == null) {
            return;
        }
        // getAndSet returns the previous value. True means a run is already active, so this call
        // is dropped and the flag stays set.
        if (running.getAndSet(true)) {
            return;
        }
        enableIntensiveDataTransfer();
        params.time = System.currentTimeMillis();
        playbackSession = new PlaybackSession(this);
        // A new session and engine are made for each run, replacing those of any earlier run.
        videoTestEngine = new PlaybackBufferTask(playbackSession);
        // The child tasks store nothing themselves; their results end up inside the video rows.
        final CoreSnapshot snapshot = new CoreSnapshot(params);
        core = snapshot.core;
        deviceState = snapshot.deviceState;
        location = snapshot.location;
        engineListener = new CompletionListener() {
            @Override
            public void onCompleted() {
                VideoTask task = VideoTask.this;
                // The builder drops a null coreResult, so such a SIM still gets a row without core
                // columns.
                for (CoreResult coreResult : snapshot.simResults(params.name)) {
                    VideoTaskResult.Builder builder = new VideoTaskResult.Builder();
                    builder.add(task.videoTestEngine.result);
                    builder.add(coreResult);
                    NetworkStateTracker deviceState = task.deviceState;
                    builder.add(deviceState.addressRecord);
                    // Each SIM replaces task.result, so it ends as the last row.
                    task.result = new VideoTaskResult(builder);
                    if (params.saveResult) {
                        VideoDatabase.getInstance();
                        VideoTaskResult savedResult = task.result;
                        ContentValues values = new ContentValues();
                        SdkHelpers.fillSdkContentValues(values);
                        savedResult.fillContentValues(values);
                        VideoDatabase.database.insert("video", null, values);
                        // The config is read when the run completes, not when it starts.
                        RemoteConfig config = ConfigSelector.InstanceHolder.instance.remoteConfig;
                        ScheduleGate reportPolicy = ScheduleGate.Holder.instance;
                        reportPolicy.config = config;
                        // Upload is checked only inside the saveResult branch, so rows that are
                        // not saved are never reported.
                        if (reportPolicy.isReportable(task.getType())) {
                            ApiKeyParser credentials = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
                            ReportUploader reporter = ReportUploader.Holder.INSTANCE;
                            reporter.clientInfo = credentials;
                            reporter.onMeasurementEnded(task.getType(), task, VideoDatabase.getInstance(),
                                    ReportUploader.UploadMode.IMMEDIATE, config);
                        }
                    }
                }
                // Cleanup and notifyFinish() run once per run: runVideoTest set running, and
                // getAndSet clears it here.
                if (VideoTask.running.getAndSet(false)) {
                    PlaybackBufferTask engine = task.videoTestEngine;
                    if (engine != null) {
                        synchronized (engine.listeners) {
                            engine.listeners.remove(task.engineListener);
                        }
                        synchronized (engine.resultListeners) {
                            engine.resultListeners.remove(null);
                        }
                        synchronized (engine.extras) {
                            engine.extras.remove(null);
                        }
                        // Cleared so that the next run builds and registers a new listener.
                        task.engineListener = null;
                    }
                    task.notifyFinish();
                }
            }
        };
        // Added before perform, so a completion raised during perform is still heard.
        videoTestEngine.addListener(engineListener);
        videoTestEngine.perform(params);
    }

    @Override
    public void perform(AnalyticsEvent params) {
        // Wraps plain AnalyticsEvent, so runVideoTest always gets VideoTestInstruction.
        runVideoTest(params instanceof VideoTestInstruction ? (VideoTestInstruction) params : new VideoTestInstruction(params), null);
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

/*
 * perform sets a process-wide running flag and builds a CoreSnapshot. It hands the snapshot's
 * core, device state and location to the UI reporter, then starts a SpeedTest engine with one
 * completion callback. That callback clears the flag, writes a row for each non-null SIM result
 * and notifies the registered listeners. It may then upload through ReportUploader, and finally
 * either finishes the task itself or hands off to a video test or a UDP test. The config captured
 * at start drives the upload, while the selector's current config drives the chaining. queryRows
 * and deleteRows read stored rows in pages of up to 1000 and remove them by id range.
 */
package app.device.sensor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.datacollection.transfer.IntensiveTransferStopper;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.NetworkStateTracker;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import app.measurement.scheduling.ScheduleGate;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.core.measurement.udp.UdpCollector;
import app.sdk.telephony.TelephonyProvider;
import app.speedtest.core.CompletionListener;
import app.speedtest.core.SpeedTest;
import app.telemetry.DatabaseProvider;
import app.telemetry.LocationPrefs;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.Monitor;
import app.device.measure.ListenerProvider;
import app.device.measure.StoredTask;
import app.device.sensor.measurement.Measurement;
import app.device.sensor.instruction.Instruction;
import app.sdk.config.VideoTestConfig;
import app.sdk.data.result.MeasurementOutput;
import sdk.measurement.connectivity.NetworkMonitor;
import sdk.measurement.params.TestParams;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Runs one speed test: the core, device state and location tasks run beside the SpeedTest engine,
 * one row per SIM result goes to the "speed" table, and a video or UDP test may follow.
 */
public class SpeedTask extends IntensiveTransferStopper implements Instruction, ListenerProvider, StoredTask {
    /**
     * Static, so it is shared by every SpeedTask. It is set when perform starts and cleared only
     * in the engine's completion callback.
     */
    public static boolean running;
    public MeasurementCore core;
    public SpeedTest speedTestEngine;
    public NetworkStateTracker deviceState;
    public LocationMeasurement location;
    /**
     * Each SIM row replaces this field, so after a run it holds the last row built.
     */
    public SpeedTaskResult result;
    /**
     * When this is set before perform, it receives the snapshot's core, location and network state
     * and is also passed to the engine.
     */
    public transient UiUpdateReporter uiUpdateReporter;
    public transient TestParams testParams;
    /**
     * A copy-on-write list, so the completion loop iterates a snapshot even if listeners are added
     * or removed meanwhile.
     */
    public final transient List<CompletionListener> listeners = new CopyOnWriteArrayList<>();
    public final Context context;
    public final NetworkMonitor networkMonitor;
    public final TelephonyProvider telephonyProvider;
    public final PermissionsChecker permissions;
    public final ConfigSelector configSelector;

    /**
     * All dependencies come from process-wide holders and SdkHelpers.appContext, so the app
     * context must be set before this constructor runs.
     */
    public SpeedTask() {
        context = SdkHelpers.appContext;
        permissions = PermissionsChecker.Holder.instance;
        networkMonitor = new NetworkMonitor(context, permissions, ProcessEnvironment.getInstance());
        telephonyProvider = TelephonyProviderHolder.telephonyProvider;
        configSelector = ConfigSelector.InstanceHolder.instance;
    }

    @Override
    public DatabaseProvider getDatabase() {
        return SpeedDatabase.getInstance();
    }

    @Override
    public void deleteRows(int fromId, int toId) {
        // This call is made only to open the database, because the static database field is filled
        // inside getInstance.
        SpeedDatabase.getInstance();
        SQLiteDatabase database = SpeedDatabase.database;
        // Both bounds are inclusive: fromId 5 and toId 7 delete ids 5, 6 and 7.
        String sql = "delete from speed where _id>=" + fromId + " AND _id<=" + toId;
        try {
            // A failed delete is swallowed, and the vacuum below is still attempted.
            database.execSQL(sql);
        } catch (Exception ignored) {
        }
        try {
            // Vacuum rebuilds the file so that space freed by the delete is returned.
            database.execSQL("vacuum;");
        } catch (Exception ignored) {
        }
    }

    @Override
    public Cursor queryRows() {
        SpeedDatabase.getInstance();
        // Returns at most the 1000 rows with the lowest _id, in ascending order. The caller owns
        // the cursor and must close it.
        return SpeedDatabase.database.rawQuery("select * from speed order by _id asc limit 1000", null);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        // Uses a fresh MeasurementCore, so this works before perform() has set core.
        return new MeasurementCore().getRequiredListeners();
    }

    @Override
    public int getTimeRequired() {
        // core is set only in perform(); before that a fresh MeasurementCore answers.
        int timeRequired = (core != null ? core : new MeasurementCore()).getTimeRequired();
        // The speed test itself needs at least 20000 ms.
        return Math.max(timeRequired, 20000);
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_SPEED;
    }

    /**
     * Starts a UDP measurement tagged with the given trigger. This task's notifyFinish then waits
     * for the UDP task's finish.
     */
    public final void runUdpTest(String trigger) {
        UdpCollector udpTask = new UdpCollector();
        udpTask.perform(new AnalyticsEvent(trigger, MeasurementType.CORE_X_UDP, true));
        udpTask.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                SpeedTask.this.notifyFinish();
            }
        });
    }

    @Override
    public void perform(final AnalyticsEvent params) {
        // Only one speed run at a time. A second non-manual request is dropped, while a manual one
        // stops the running engine (SpeedTest.stopped) and still starts a new run.
        if (running) {
            if (!params.name.equals("manual")) {
                return;
            }
            SpeedTest.stopped = true;
        }
        enableIntensiveDataTransfer();
        running = true;
        // The start time is stamped before the event is handed to CoreSnapshot and to the engine.
        params.time = System.currentTimeMillis();
        // The child tasks store nothing themselves; their results end up inside the speed row.
        final CoreSnapshot snapshot = new CoreSnapshot(params);
        core = snapshot.core;
        deviceState = snapshot.deviceState;
        location = snapshot.location;
        // The field is read once, so the null check and the three assignments all use the same
        // reporter.
        UiUpdateReporter shared = uiUpdateReporter;
        if (shared != null) {
            shared.core = core;
            shared.location = location;
            shared.networkState = deviceState;
        }
        // The callback uses this config object even if the selector's config is replaced during
        // the test.
        final RemoteConfig sdkConfig = configSelector.remoteConfig;
        // Stored in both the field and a local: the callback reads the field, and the listener is
        // registered through the local.
        SpeedTest engine = speedTestEngine = new SpeedTest(context, telephonyProvider, permissions, uiUpdateReporter,
                networkMonitor, testParams, null, null, configSelector);
        CompletionListener engineListener = new CompletionListener() {
            @Override
            public void onCompleted() {
                // Cleared first, so a new perform can start while the rows below are still being
                // written and the chain runs.
                SpeedTask.running = false;
                SpeedTask task = SpeedTask.this;
                SpeedTest testEngine = task.speedTestEngine;
                NetworkStateTracker deviceState = task.deviceState;
                // Yields one CoreResult per SIM for this trigger name; null entries are skipped,
                // so a list [a, null] writes one row.
                for (CoreResult coreResult : snapshot.simResults(params.name)) {
                    if (coreResult == null) {
                        continue;
                    }
                    SpeedTaskResult.Builder builder = new SpeedTaskResult.Builder();
                    // The builder keys by runtime class, so the engine result, the core result and
                    // the address record each take one slot; null values are left out.
                    builder.add(testEngine.result);
                    builder.add(coreResult);
                    // Refreshed before its result is read; with several SIMs this runs once per
                    // SIM.
                    deviceState.refresh();
                    builder.add(deviceState.addressRecord);
                    // Each SIM replaces task.result, so retrieveResult returns the last SIM's row.
                    task.result = new SpeedTaskResult(builder);
                    if (params.saveResult) {
                        SpeedDatabase.getInstance();
                        SpeedTaskResult savedResult = task.result;
                        ContentValues values = new ContentValues();
                        // SDK columns go in first, so any result column with the same key
                        // overwrites them.
                        SdkHelpers.fillSdkContentValues(values);
                        savedResult.fillContentValues(values);
                        SpeedDatabase.database.insert("speed", null, values);
                    }
                }
                // Listeners are told only after every row is stored, and before the upload and
                // chaining steps.
                for (CompletionListener listener : task.listeners) {
                    listener.onCompleted();
                }
                ScheduleGate reportPolicy = ScheduleGate.Holder.instance;
                // The policy gets the config captured when the run started, the same object later
                // passed to the uploader.
                reportPolicy.config = sdkConfig;
                MeasurementType type = MeasurementType.CORE_X_SPEED;
                // A run whose event forbids upload (the manual IPC run) keeps its rows local.
                if (params.allowUpload && reportPolicy.isReportable(type)) {
                    ApiKeyParser credentials = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
                    ReportUploader reporter = ReportUploader.Holder.INSTANCE;
                    reporter.clientInfo = credentials;
                    reporter.onMeasurementEnded(type, task, SpeedDatabase.getInstance(), ReportUploader.UploadMode.IMMEDIATE, sdkConfig);
                }
                // Without chaining, the else branch finishes the task at once.
                if (params.chainTests) {
                    ConfigSelector selector = task.configSelector;
                    String trigger = params.name;
                    // A video test follows with the remotely configured probability (in percent).
                    int roll = new Random().nextInt(100);
                    // This reads the selector's current config, not the sdkConfig captured at
                    // start.
                    JSONObject backgroundConfig = selector.remoteConfig.backgroundConfig.json;
                    int videoProbability = 0;
                    try {
                        videoProbability = backgroundConfig.getInt("video_probability_post_speed");
                    } catch (Exception ignored) {
                    }
                    if (roll < videoProbability) {
                        VideoTestConfig videoTestConfig = selector.selectWeightedTest(selector.getTests());
                        String testName = videoTestConfig.name;
                        Measurement videoTask = null;
                        // Finds the measurement type whose player name matches the chosen test,
                        // taking the first match. With no match, videoTask stays null and the task
                        // finishes below.
                        for (Map.Entry<MeasurementType, String> entry : ConfigSelector.exoPlayerNames.entrySet()) {
                            if (entry.getValue().equals(testName)) {
                                videoTask = entry.getKey().getMeasurement();
                                break;
                            }
                        }
                        if (videoTask != null) {
                            boolean playerAvailable = true;
                            if (videoTask.getType() == MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST
                                    || videoTask.getType() == MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST
                                    || videoTask.getType() == MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST
                                    || videoTask.getType() == MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST) {
                                // Player-based video tests need the player library classes to be present.
                                playerAvailable = false;
                                try {
                                    // Creating these objects throws NoClassDefFoundError when the
                                    // classes are absent. The catch then leaves playerAvailable
                                    // false.
                                    new e.b.a.b.o0.k_2();
                                    new AtomicReference<>(e.b.a.b.m0.c_2.c_3.v);
                                    playerAvailable = true;
                                } catch (NoClassDefFoundError | Exception ignored) {
                                }
                            }
                            if (!playerAvailable) {
                                task.notifyFinish();
                            } else {
                                AnalyticsEvent videoParams = new VideoTestInstruction(videoTask.getType(), true, videoTestConfig);
                                // speeds_wifi maps to video_wifi, speeds_oneshot to video_oneshot,
                                // and any other non-empty trigger to video. A null or empty
                                // trigger keeps the trigger set by VideoTestInstruction.
                                if (trigger != null && !trigger.isEmpty()) {
                                    switch (trigger) {
                                        case "speeds_wifi":
                                            videoParams.name = "video_wifi";
                                            break;
                                        case "speeds_oneshot":
                                            videoParams.name = "video_oneshot";
                                            break;
                                        default:
                                            videoParams.name = "video";
                                            break;
                                    }
                                }
                                // On this path this task does not call notifyFinish itself.
                                videoTask.perform(videoParams);
                            }
                        } else {
                            task.notifyFinish();
                        }
                        // UDP is not started here. It is hooked to the video task's finish and
                        // runs with the trigger udp_after_video.
                        if (selector.shouldSendUdpPostSpeed() && videoTask != null) {
                            ((FinishNotifier) videoTask).addOnFinishListener(new VideoFinishedUdpListener(task));
                        }
                        // Returning skips the UDP-or-finish step below, which runs only when the
                        // roll missed.
                        return;
                    }
                    if (selector.shouldSendUdpPostSpeed()) {
                        // runUdpTest finishes this task once the UDP task ends.
                        task.runUdpTest("udp_after_speed");
                    } else {
                        task.notifyFinish();
                    }
                } else {
                    task.notifyFinish();
                }
            }
        };
        // Registered before the engine starts, so a completion raised inside perform still reaches
        // it.
        engine.completionListeners.add(engineListener);
        speedTestEngine.perform(params);
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }

    @Override
    public String getTableName() {
        return "speed";
    }
}

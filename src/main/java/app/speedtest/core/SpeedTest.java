/*
 * Runs a network speed measurement as a queue of three tasks (ping, download, upload) that each
 * call back into onTaskCompleted when done. The constructor copies counts and durations from
 * TestParams and reads chunking settings from the remote config JSON. perform picks counts by run
 * kind and connection, queues the tasks, creates the shared MeasurementResult and starts the first
 * task. Each completion advances TestState, records reliability codes when the connection type or
 * mobile generation changed, then starts the next task or, once the queue is empty, notifies
 * finish and completion listeners. The static stopped flag makes every instance ignore
 * completions.
 */
package app.speedtest.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.telemetry.DefaultTelephonyProvider;
import app.telemetry.TelephonyProviderHolder;
import app.sdk.telephony.TelephonyProvider;
import app.sdk.ProcessEnvironment;
import sdk.measurement.connectivity.NetworkMonitor;
import sdk.measurement.device.DeviceInfo;
import sdk.measurement.device.ServerInfo;
import sdk.measurement.device.TestSettings;
import lib.collect.base.common.env.network.NetworkGeneration;
import sdk.measurement.params.TestParams;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.measurements.speedtest.MeasurementResult;
import sdk.measurement.test.stats.MeasurementSamples;
import sdk.measurement.test.task.PingTask;
import sdk.measurement.test.task.TestTask;
import sdk.measurement.test.task.download.DownloadTask;
import sdk.measurement.test.task.upload.UploadExecutor;
import sdk.measurement.test.task.upload.UploadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * perform, getType, retrieveResult and getTimeRequired serve the Instruction side, and
 * onTaskCompleted receives each task's completion.
 */
public class SpeedTest extends FinishListenerHub implements TestTask.Callback, Instruction {
    /**
     * Static, so it is shared by every instance; perform clears it, and onTaskCompleted checks it
     * on entry and again before finishing.
     */
    public static boolean stopped = false;
    /**
     * A copy-on-write list lets listeners be added or removed while finishTest is iterating.
     */
    public final List<CompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    public final ConfigSelector config;
    public final Context context; //received via the constructor
    public final PermissionsChecker permissionsChecker; //received via a constructor
    public final TelephonyProvider telephonyProvider;
    public final NetworkMonitor networkMonitor;
    /**
     * These counts and durations are copied from testParams once, in the constructor; perform
     * chooses one download and one upload count from them.
     */
    public int defaultDownloadCount;
    public int wifiDownloadCount;
    public int autoDownloadCount;
    public int defaultUploadCount;
    public int wifiUploadCount;
    public int autoUploadCount;
    public int downloadDuration;
    public int uploadDuration;

    /**
     * The sample containers are created once in the constructor and handed to the tasks that fill
     * them, so every perform on this instance reuses them.
     */
    public transient MeasurementSamples uploadResults;
    public transient MeasurementSamples pingResults;
    /**
     * Replaced on each perform; the tasks and updateReliability write into it, and retrieveResult
     * returns it.
     */
    public MeasurementResult result;
    public transient MeasurementSamples downloadResults;
    public transient ServerInfo serverInfo; // could be passed via the constructor
    public transient TestParams testParams; // could be passed via the constructor
    /**
     * Used as a FIFO queue: addTask appends and the head is removed, so tasks run in ping,
     * download, upload order.
     */
    public ArrayList<TestTask> pendingTasks = new ArrayList<>();
    /**
     * Volatile so threads reading the phase see the latest value without taking the lock that
     * onTaskCompleted holds.
     */
    public volatile TestState state = TestState.NOT_STARTED;
    public int chunkingMethod;
    public int uploadChunkSize;

    /**
     * A no-op default, so a null listener passed to the constructor keeps this one; field
     * initializers run before the constructor body.
     */
    public StateListener stateListener = new StateListener() {
        @Override
        public void onStateChanged(MeasurementResult result, TestState state) {
        }
    };
    public transient TestSettings testSettings; //unused

    /**
     * Takes context, telephony, permissions and config from process-wide holders and passes null
     * for listener, params, server and settings.
     */
    public SpeedTest() {
        this(SdkHelpers.appContext,
                TelephonyProviderHolder.telephonyProvider,
                PermissionsChecker.Holder.instance,
                null,
                new NetworkMonitor(SdkHelpers.appContext,
                        PermissionsChecker.Holder.instance,
                        ProcessEnvironment.getInstance()),
                null,
                null,
                null,
                ConfigSelector.InstanceHolder.instance);
    }

    /**
     * telephonyProvider must be a DefaultTelephonyProvider, since perform, createDeviceInfo and
     * updateReliability cast it; any other implementation throws ClassCastException there.
     */
    public SpeedTest(Context context, TelephonyProvider telephonyProvider,
                     PermissionsChecker permissionsChecker, StateListener stateListener,
                     NetworkMonitor networkMonitor, TestParams testParams,
                     ServerInfo serverInfo,
                     TestSettings settings,
                     ConfigSelector configSelector) {

        // With no params given, they are built from the remote config.
        if (testParams == null) {
            testParams = TestParams.fromConfig(configSelector.remoteConfig);
        }
        config = configSelector;
        this.testParams = testParams;
        if (stateListener != null) {
            this.stateListener = stateListener;
        }
        this.context = context;
        this.telephonyProvider = telephonyProvider;
        this.permissionsChecker = permissionsChecker;
        this.networkMonitor = networkMonitor;
        downloadResults = new MeasurementSamples();
        uploadResults = new MeasurementSamples();
        pingResults = new MeasurementSamples();

        this.serverInfo = serverInfo;
        testSettings = settings;
        // getInt throws when the key is missing or not an integer; the catch keeps the default, so
        // with neither key present chunkingMethod is 0 and uploadChunkSize is 1024.
        JSONObject chunkingConfig = configSelector.remoteConfig.speedTestConfig.json;
        int chunking = 0;
        try {
            chunking = chunkingConfig.getInt("cloudfront_chunking_method");
        } catch (Exception ignored) {
        }
        chunkingMethod = chunking;
        JSONObject uploadConfig = config.remoteConfig.speedTestConfig.json;
        int chunkSize = 1024;
        try {
            chunkSize = uploadConfig.getInt("cloudfront_upload_chunk_size");
        } catch (Exception ignored) {
        }
        uploadChunkSize = chunkSize;
        // Copies, so later changes to testParams do not reach a running test.
        defaultDownloadCount = testParams.downloadCount;
        wifiDownloadCount = testParams.wifiDownloadCount;
        autoDownloadCount = testParams.autoDownloadCount;
        defaultUploadCount = testParams.uploadCount;
        wifiUploadCount = testParams.wifiUploadCount;
        autoUploadCount = testParams.autoUploadCount;

        downloadDuration = testParams.downloadDuration;
        uploadDuration = testParams.uploadDuration;
    }

    @Override
    public void perform(AnalyticsEvent message) {
        // Error flags live on the shared enum constants, so reset clears those left by any earlier
        // run.
        stopped = false;
        TestState.reset();
        state = TestState.NOT_STARTED;

        // message.name must be non-null; any value other than "manual" counts as automatic.
        boolean isManual = message.name.equals("manual");

        // Wi-Fi is ConnectivityManager.TYPE_WIFI, as in updateReliability. Manual runs on Wi-Fi
        // use the wifi counts and other manual runs use the defaults. Non-manual runs always use
        // the auto counts.
        boolean wifiAvailable = networkMonitor.getConnectionType() == ConnectivityManager.TYPE_WIFI;
        int downloadCount = wifiAvailable ? wifiDownloadCount : defaultDownloadCount;
        int uploadCount = wifiAvailable ? wifiUploadCount : defaultUploadCount;
        // Example: an automatic run on Wi-Fi with wifiDownloadCount 5 and autoDownloadCount 3
        // first picks 5, then this line replaces it with 3.
        downloadCount = isManual ? downloadCount : autoDownloadCount;
        uploadCount = isManual ? uploadCount : autoUploadCount;

        ServerInfo serverInfo = this.serverInfo;
        // Each task gets its own DeviceInfo, and addTask points its callback back at this
        // instance.
        addTask(new PingTask(testParams.pingCount, testParams.servers.size(), testParams, pingResults, serverInfo, createDeviceInfo()));

        // The last argument is true only for automatic runs.
        addTask(new DownloadTask(context, ((DefaultTelephonyProvider) telephonyProvider).getTelephonyManager(context), permissionsChecker, downloadCount, downloadDuration, testParams, downloadResults, serverInfo, createDeviceInfo(), !isManual));

        addTask(new UploadTask(uploadCount, uploadDuration, testParams, new UploadExecutor(context, ((DefaultTelephonyProvider) telephonyProvider).getTelephonyManager(context), permissionsChecker, ProcessEnvironment.getInstance()), uploadResults, serverInfo, createDeviceInfo(), !isManual, chunkingMethod, uploadChunkSize));

        TelephonyManager telephonyManager = ((DefaultTelephonyProvider) telephonyProvider).getTelephonyManager(context);
        int networkConnection = networkMonitor.getConnectionType();
        int networkGeneration = networkMonitor.getNetworkGeneration(telephonyManager);
        // result must exist before the first completion, because updateReliability compares
        // against its network connection and generation.
        result = new MeasurementResult(networkConnection);
        // The connection type and generation read here are the baseline for the first
        // updateReliability comparison.
        result.networkGeneration = networkGeneration;

        // The same result object is later passed from task to task by onTaskCompleted.
        pendingTasks.remove(0).start(result, SdkHelpers.appContext);
        state = TestState.PING_RUNNING;
    }

    public final void addTask(TestTask task) {
        task.callback = this;
        pendingTasks.add(task);
    }

    /**
     * Builds the device info from the telephony manager and the remote config.
     */
    public final DeviceInfo createDeviceInfo() {
        return new DeviceInfo(
                ((DefaultTelephonyProvider) telephonyProvider).getTelephonyManager(context),
                config.remoteConfig.getDeviceInfoOption(),
                config.remoteConfig.getDeviceInfoMode());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SPEED;
    }

    /**
     * Trace: ping done moves PING_RUNNING to DL_PREPARING and starts download; download done moves
     * to DL_STARTED, forced to UL_PREPARING, and starts upload; upload done reaches UL_STARTED
     * with an empty queue, so the run finishes as JUST_COMPLETED.
     */
    public synchronized void onTaskCompleted(MeasurementResult result) {
        if (stopped) {
            //a stopped test ignores late task completions
            return;
        }
        // next() stops at the last constant, so repeated calls never run past ALREADY_COMPLETED.
        state = state.next();
        /*
            The download states are skipped: after the download task
            the test moves straight to UL_PREPARING.
         */
        if (state == TestState.DL_STARTED || state == TestState.DL_RUNNING) {
            state = TestState.UL_PREPARING;
        }
        // Reached when a completion arrives after JUST_COMPLETED, so a late callback neither
        // starts tasks nor notifies again.
        if (state == TestState.ALREADY_COMPLETED) {
            //Nothing else to do here
            return;
        }

        // Both phases are checked on each step so a network change during the phase just ended and
        // at the start of the next one is recorded.
        if (state == TestState.DL_PREPARING) {
            updateReliability(MeasurementResult.TestPhase.LATENCY);
            updateReliability(MeasurementResult.TestPhase.DOWNLOAD);
        } else if (state == TestState.UL_PREPARING) {
            updateReliability(MeasurementResult.TestPhase.DOWNLOAD);
            updateReliability(MeasurementResult.TestPhase.UPLOAD);
        }
        if (!pendingTasks.isEmpty()) {
            TestTask nextTask = pendingTasks.remove(0);
            nextTask.start(result, SdkHelpers.appContext);
            // The listener hears the state of the phase just entered, after its task has started.
            if (stateListener != null) {
                stateListener.onStateChanged(result, state);
            }
        } else {
            if (state != TestState.ALREADY_COMPLETED) {
                state = TestState.JUST_COMPLETED;
            }
            // The final check covers the end of the upload phase.
            updateReliability(MeasurementResult.TestPhase.UPLOAD);
            if (stateListener != null) {
                stateListener.onStateChanged(result, state);
            }
            // stopped is read again after the listener ran, so setting it during onStateChanged
            // skips the finish notifications.
            if (!stopped) {
                finishTest();
            }
        }
    }

    public final void finishTest() {
        // The hub's finish listeners are told before the completion listeners.
        notifyFinish();
        for (CompletionListener listener : completionListeners) {
            listener.onCompleted();
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        return result;
    }

    @Override
    public int getTimeRequired() {
        // A fixed 20000 that does not depend on the chosen counts or durations.
        return 20 * 1000;
    }

    /**
     * Compares the current connection type and generation with those stored in result, records at
     * most one reliability code for the phase, then stores the current readings.
     */
    public void updateReliability(MeasurementResult.TestPhase phase) {
        int networkConnection = networkMonitor.getConnectionType();
        int networkGeneration = networkMonitor.getNetworkGeneration(
                ((DefaultTelephonyProvider) telephonyProvider).getTelephonyManager(context));
        // A change of connection type takes priority: the code depends only on whether the new
        // type is Wi-Fi, and the early return skips the generation check.
        if (result.networkConnection != networkConnection) {
            if (networkConnection == ConnectivityManager.TYPE_WIFI) {
                result.recordReliability(9, phase);
            } else {
                result.recordReliability(13, phase);
            }
            result.networkConnection = networkConnection;
            result.networkGeneration = networkGeneration;
            return;
        }

        // Only mobile connections whose raw generation value changed get here; raw values are
        // mapped first, so two different raw values can map to the same generation, such as TWO_G
        // to TWO_G, which records 2.
        if (result.networkGeneration != networkGeneration && networkConnection == ConnectivityManager.TYPE_MOBILE) {
            NetworkGeneration oldGen = SdkHelpers.mapToNetworkGeneration(result.networkGeneration);
            NetworkGeneration newGen = SdkHelpers.mapToNetworkGeneration(networkGeneration);
            // Examples: 3G to 4G records 6, 4G to 2G records 12, and any new generation outside
            // 2G, 3G, 3.5G and 4G records 8.
            if (oldGen == NetworkGeneration.TWO_G) {
                if (newGen == NetworkGeneration.TWO_G) {
                    result.recordReliability(2, phase);
                } else if (newGen == NetworkGeneration.THREE_G || newGen == NetworkGeneration.THREE_POINT5_G) {
                    result.recordReliability(5, phase);
                } else if (newGen == NetworkGeneration.FOUR_G) {
                    result.recordReliability(7, phase);
                } else {
                    result.recordReliability(8, phase);
                }
            } else if (oldGen == NetworkGeneration.THREE_G || oldGen == NetworkGeneration.THREE_POINT5_G) {
                if (newGen == NetworkGeneration.TWO_G) {
                    result.recordReliability(10, phase);
                } else if (newGen == NetworkGeneration.THREE_G || newGen == NetworkGeneration.THREE_POINT5_G) {
                    result.recordReliability(3, phase);
                } else if (newGen == NetworkGeneration.FOUR_G) {
                    result.recordReliability(6, phase);
                } else {
                    result.recordReliability(8, phase);
                }
            } else if (oldGen == NetworkGeneration.FOUR_G) {
                if (newGen == NetworkGeneration.TWO_G) {
                    result.recordReliability(12, phase);
                } else if (newGen == NetworkGeneration.THREE_G || newGen == NetworkGeneration.THREE_POINT5_G) {
                    result.recordReliability(11, phase);
                } else if (newGen == NetworkGeneration.FOUR_G) {
                    // 4G to 4G records nothing; only a message string is built.
                    String incoherentMsg = "updateReliability() incoherent Scenario = [" + oldGen + ", " + newGen + "] How can this be possible?!";
                } else {
                    result.recordReliability(8, phase);
                }
            } else {
                // An old generation outside 2G, 3G, 3.5G and 4G records nothing.
                String otherMsg = "updateReliability() unhandeled Scenario = [" + oldGen + ", " + newGen + "]";
            }
        }

        // Storing the readings makes the next call compare against them, so each change is
        // recorded only once.
        result.networkConnection = networkConnection;
        result.networkGeneration = networkGeneration;
    }
}

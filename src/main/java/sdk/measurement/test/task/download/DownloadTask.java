/*
 * Measures download throughput. It takes the server URL the ping step stored in the result, or a
 * fixed one, records the network type, runs the parallel GETs through TransferTask, and writes
 * bytes, speeds, time, thread count and host into the shared result. Each transfer streams the
 * body and adds every read to the shared byte counter, which the sampling loop turns into interval
 * speeds.
 */
package sdk.measurement.test.task.download;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.measurements.speedtest.MeasurementResult;
import app.speedtest.core.TestState;
import sdk.measurement.connectivity.NetworkMonitor;
import sdk.measurement.device.DeviceInfo;
import sdk.measurement.device.ServerInfo;
import sdk.measurement.params.TestParams;
import sdk.measurement.test.stats.MeasurementSamples;
import sdk.measurement.test.task.TransferTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The download step: count threads GET download?size=N from the chosen server (or the given one)
 * for the duration. The network type at its start is kept, so that a change during the download
 * counts against its reliability.
 */
public class DownloadTask extends TransferTask {
    public final Context context;
    public final TelephonyManager telephonyManager;
    public final PermissionsChecker permissions;
    public final TestParams testParams;
    public final ServerInfo serverInfo;
    public final DeviceInfo deviceInfo;

    public DownloadTask(Context context, TelephonyManager telephonyManager, PermissionsChecker permissions, int count,
                        int durationMs, TestParams testParams, MeasurementSamples samples, ServerInfo serverInfo,
                        DeviceInfo deviceInfo, boolean auto) {
        super(TestState.UL_PREPARING, count, durationMs, auto, samples);
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.permissions = permissions;
        this.testParams = testParams;
        this.serverInfo = serverInfo;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected boolean run(MeasurementResult result, Context context) {
        // With no fixed server and no server chosen by the ping step there is nothing to download
        // from, so the step fails before any request is made.
        String server = serverInfo != null ? serverInfo.url : result.serverUrl;
        if (server == null) {
            return false;
        }
        // Read once before the transfers, using the context given at construction rather than the
        // one passed to run.
        result.networkGeneration = new NetworkMonitor(this.context, permissions, ProcessEnvironment.getInstance())
                .getNetworkGeneration(telephonyManager);
        List<Float> speeds = new ArrayList<>();
        // The template only carries the device header; each thread replaces its URL with the
        // download URL, e.g. the base URL plus download?size=26214400 for the default 25 MiB.
        long elapsed = runTransfers(server + "download?size=" + testParams.downloadSize,
                deviceInfo.addTo(new Request.Builder().url(server)), speeds);
        result.downloadSpeeds = speeds;
        result.downloadBytes = bytes.get();
        result.downloadDuration = elapsed;
        result.downloadThreads = threadCount;
        result.downloadHost = new ServerInfo("", server).host();
        // duration is added to, not set, so any time already recorded in the result is kept.
        result.duration += elapsed;
        return bytes.get() > 0;
    }

    @Override
    protected void transfer(Request.Builder request) throws Exception {
        try (Response response = newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                // Throwing ends this thread's request loop in runTransfers, so an error status
                // stops that thread without counting any bytes.
                throw new java.io.IOException("HTTP " + response.code());
            }
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[16384];
            // Bytes are counted on each read of up to 16 KiB rather than at the end, so the 100 ms
            // sampler sees progress within one long response; cancelling the call at the end of
            // the duration ends the read with an exception.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.addAndGet(n);
            }
        }
    }
}

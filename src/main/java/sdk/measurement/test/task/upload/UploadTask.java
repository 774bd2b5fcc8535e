/*
 * Runs the upload phase of a speed test and writes its figures into the shared MeasurementResult.
 * run chooses the server URL and reads the executor's OS transmit counter on both sides of
 * runTransfers. It then stores the speeds, the inherited bytes count, the elapsed time and the
 * thread count. transfer builds one POST whose body comes from executor.createBody, which is
 * handed the same bytes counter. The OS-traffic figures and result type are written only when both
 * counter readings show growth.
 */
package sdk.measurement.test.task.upload;

import android.content.Context;

import app.sdk.measurements.speedtest.MeasurementResult;
import app.speedtest.core.TestState;
import sdk.measurement.device.DeviceInfo;
import sdk.measurement.device.ServerInfo;
import sdk.measurement.params.TestParams;
import sdk.measurement.test.stats.MeasurementSamples;
import sdk.measurement.test.task.TransferTask;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * The upload step: count threads POST bodies of the configured size to upload on the chosen server
 * (or the given one) for the duration. Where the device counts the app's traffic, that count is
 * the result (type OS_TRAFFIC); else what the bodies wrote (HTTP).
 */
public class UploadTask extends TransferTask {
    public final TestParams testParams;
    public final UploadExecutor executor;
    public final ServerInfo serverInfo;
    public final DeviceInfo deviceInfo;
    public final int chunkingMethod;
    public final int chunkSize;

    public UploadTask(int count, int durationMs, TestParams testParams, UploadExecutor executor,
                      MeasurementSamples samples, ServerInfo serverInfo, DeviceInfo deviceInfo, boolean auto,
                      int chunkingMethod, int chunkSize) {
        super(TestState.JUST_COMPLETED, count, durationMs, auto, samples);
        this.testParams = testParams;
        this.executor = executor;
        this.serverInfo = serverInfo;
        this.deviceInfo = deviceInfo;
        this.chunkingMethod = chunkingMethod;
        this.chunkSize = chunkSize;
    }

    @Override
    protected boolean run(MeasurementResult result, Context context) {
        // A ServerInfo given at construction wins over the server already in result. With neither,
        // run returns false before any transfer or counter reading.
        String server = serverInfo != null ? serverInfo.url : result.serverUrl;
        if (server == null) {
            return false;
        }
        long osStart = executor.getOsTxBytes();
        List<Float> speeds = new ArrayList<>();
        // runTransfers gets the upload URL and a builder already carrying the device's fields and
        // the base URL. It fills speeds and returns the elapsed time, which the 8000f factor below
        // treats as milliseconds.
        long elapsed = runTransfers(server + "upload", deviceInfo.addTo(new Request.Builder().url(server)), speeds);
        long osEnd = executor.getOsTxBytes();
        result.uploadSpeeds = speeds;
        result.uploadBytes = bytes.get();
        result.uploadDuration = elapsed;
        result.uploadThreads = threadCount;
        result.uploadHost = new ServerInfo("", server).host();
        // duration is added to rather than replaced, so earlier phases' time on the same result is
        // kept.
        result.duration += elapsed;
        // A negative start reading or a counter that did not grow leaves the HTTP figures as the
        // result. Example: 2,000,000 bytes over 4000 ms gives 2,000,000 * 8000 / 4000 = 4,000,000
        // bits per second. Math.max keeps an elapsed time of 0 from dividing by zero.
        if (osStart >= 0 && osEnd > osStart) {
            result.type = MeasurementResult.ResultType.OS_TRAFFIC;
            result.osTrafficUploadBytes = osEnd - osStart;
            List<Float> osSpeeds = new ArrayList<>();
            osSpeeds.add((osEnd - osStart) * 8000f / Math.max(1, elapsed));
            result.osTrafficUploadSpeeds = osSpeeds;
        }
        // Success depends only on the bytes counted through the request bodies, never on the OS
        // counter.
        return bytes.get() > 0;
    }

    @Override
    protected void transfer(Request.Builder request) throws Exception {
        // The body size comes from testParams.uploadSize, with the chunking method and chunk size
        // passed as given.
        Request post = request.post(executor.createBody(testParams.uploadSize, chunkingMethod, chunkSize, bytes)).build();
        executor.execute(newCall(post));
    }
}

/*
 * Picks the speed-test server by latency. Each candidate is pinged over HTTP, and its per-attempt
 * successes and latencies go into the shared result as one sample. Every successful latency also
 * goes into the shared samples. The chosen server's URL is written to result.serverUrl for the
 * later steps, and the step fails with no server set when no candidate yields a median.
 */
package sdk.measurement.test.task;

import android.content.Context;

import app.helpers.SdkHelpers;
import app.sdk.measurements.speedtest.MeasurementResult;
import app.speedtest.core.TestState;
import sdk.measurement.device.DeviceInfo;
import sdk.measurement.device.ServerInfo;
import sdk.measurement.params.TestParams;
import sdk.measurement.test.stats.MeasurementSamples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The ping step: pings the servers in the config's order, pingCount times each, and takes the
 * first whose median latency is within the threshold of the network class; when none is, the one
 * with the lowest median. A given ServerInfo is the only server tried.
 */
public class PingTask extends TestTask {
    public final int pingCount;
    public final int serverCount;
    public final TestParams testParams;
    public final MeasurementSamples samples;
    public final ServerInfo serverInfo;
    public final DeviceInfo deviceInfo;

    public PingTask(int pingCount, int serverCount, TestParams testParams, MeasurementSamples samples,
                           ServerInfo serverInfo, DeviceInfo deviceInfo) {
        super(TestState.DL_PREPARING);
        this.pingCount = pingCount;
        this.serverCount = serverCount;
        this.testParams = testParams;
        this.samples = samples;
        this.serverInfo = serverInfo;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected boolean run(MeasurementResult result, Context context) {
        // A given server replaces the list; otherwise at most serverCount servers are taken from
        // the front, so a serverCount of 0 or an empty list gives no candidates and the step
        // fails.
        List<ServerInfo> candidates = serverInfo != null ? Collections.singletonList(serverInfo)
                : testParams.servers.subList(0, Math.min(serverCount, testParams.servers.size()));
        int threshold = testParams.getLatencyThreshold(deviceInfo.networkType);
        ServerInfo chosen = null;
        float chosenLatency = Float.MAX_VALUE;
        for (ServerInfo server : candidates) {
            List<Float> latencies = new ArrayList<>();
            MeasurementResult.Sample sample = new MeasurementResult.Sample(server.host(), latencies);
            for (int i = 0; i < pingCount; i++) {
                float latency = ping(server);
                // successes gets one entry per attempt, 1 or 0, while latencies keeps only the
                // successful times, so 5 pings with 2 failures give 5 successes entries and 3
                // latencies.
                sample.successes.add(latency >= 0 ? 1f : 0f);
                if (latency >= 0) {
                    latencies.add(latency);
                    samples.add(latency);
                }
            }
            result.samples.add(sample);
            Float median = MeasurementResult.percentile(latencies, 50);
            // Keeps the lowest median as the fallback: with threshold 50 and medians 80 then 70,
            // the server with 70 is chosen after every candidate has been tried.
            if (median != null && median < chosenLatency) {
                chosen = server;
                chosenLatency = median;
            }
            // A median within the threshold ends the search at once: with medians 80 then 40 and
            // threshold 50, the second server is chosen and no further servers are pinged.
            if (median != null && median <= threshold) {
                chosen = server;
                break;
            }
        }
        if (chosen == null) {
            return false;
        }
        result.serverUrl = chosen.url;
        return true;
    }

    /**
     * One GET of the server's ping; the time (ms) to its answer, or -1 when it failed.
     */
    public float ping(ServerInfo server) {
        // Timing starts before the call and ends after the whole body is read, so it includes any
        // connection setup and the transfer; the device header is added only when deviceInfo has a
        // value.
        Request request = deviceInfo.addTo(new Request.Builder().url(server.url + "ping")).build();
        long start = System.nanoTime();
        try (Response response = SdkHelpers.getHttpClient().newCall(request).execute()) {
            response.body().bytes();
            if (!response.isSuccessful()) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        return (System.nanoTime() - start) / 1e6f;
    }
}

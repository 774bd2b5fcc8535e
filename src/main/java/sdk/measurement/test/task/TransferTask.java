package sdk.measurement.test.task;

import app.helpers.SdkHelpers;
import app.speedtest.core.TestState;
import sdk.measurement.test.stats.MeasurementSamples;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Request;

/**
 * The download and upload steps: threads transfer in parallel against the chosen server until
 * the duration ends (an automatic run does one request per thread), while the bytes moved in each
 * interval give the interval speeds. Calls still open at the end are cancelled.
 */
public abstract class TransferTask extends TestTask {
    public static final long INTERVAL_MS = 100;

    public final int threadCount;
    public final long durationMs;
    public final boolean auto;
    public final MeasurementSamples samples;
    public final AtomicLong bytes = new AtomicLong();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public volatile boolean over;

    protected TransferTask(TestState doneState, int threadCount, long durationMs, boolean auto,
                           MeasurementSamples samples) {
        super(doneState);
        this.threadCount = threadCount;
        this.durationMs = durationMs;
        this.auto = auto;
        this.samples = samples;
    }

    /**
     * One request of a transfer thread; it adds what it moved to bytes as it goes.
     */
    protected abstract void transfer(Request.Builder request) throws Exception;

    /**
     * Runs the threads; returns the transfer time in ms, and the interval speeds (bit/s) in speeds.
     */
    protected long runTransfers(final String url, final okhttp3.Request.Builder template, List<Float> speeds) {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, threadCount); i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        try {
                            transfer(template.build().newBuilder().url(url));
                        } catch (Exception e) {
                            break;
                        }
                    } while (!auto && !over);
                }
            }, getClass().getSimpleName() + i);
            threads.add(thread);
        }
        long start = System.nanoTime();
        for (Thread thread : threads) {
            thread.start();
        }
        long lastBytes = 0;
        long end = start + durationMs * 1000000L;
        while (System.nanoTime() < end && anyAlive(threads)) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
            long now = bytes.get();
            float speed = (now - lastBytes) * 8000f / INTERVAL_MS;
            samples.add(speed);
            speeds.add(speed);
            lastBytes = now;
        }
        over = true;
        long elapsed = (System.nanoTime() - start) / 1000000L;
        for (Call call : calls) {
            call.cancel();
        }
        for (Thread thread : threads) {
            try {
                thread.join(5000);
            } catch (InterruptedException ignored) {
            }
        }
        return elapsed;
    }

    protected Call newCall(Request request) {
        Call call = SdkHelpers.getHttpClient().newCall(request);
        calls.add(call);
        if (over) {
            call.cancel();
        }
        return call;
    }

    private static boolean anyAlive(List<Thread> threads) {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}

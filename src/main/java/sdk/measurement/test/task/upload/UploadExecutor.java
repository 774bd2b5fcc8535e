package sdk.measurement.test.task.upload;

import android.content.Context;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Sends the upload bodies and reads the app's OS traffic counter, which counts what left the
 * device rather than what the HTTP layer wrote.
 */
public class UploadExecutor {
    public final Context context;
    public final TelephonyManager telephonyManager;
    public final PermissionsChecker permissions;
    public final ProcessEnvironment environment;

    public UploadExecutor(Context context, TelephonyManager telephonyManager, PermissionsChecker permissions,
                          ProcessEnvironment environment) {
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.permissions = permissions;
        this.environment = environment;
    }

    /**
     * The bytes the app has sent, or -1 where the device does not count them.
     */
    public long getOsTxBytes() {
        long tx = TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
        return tx == TrafficStats.UNSUPPORTED ? -1 : tx;
    }

    /**
     * A body of size bytes written in chunks of chunkSize; chunking method 1 sends it with chunked
     * transfer encoding, 0 with its length. Every chunk written is added to sent.
     */
    public RequestBody createBody(final int size, final int chunkingMethod, int chunkSize, final AtomicLong sent) {
        final byte[] chunk = new byte[Math.max(1, chunkSize)];
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return chunkingMethod == 1 ? -1 : size;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                for (int written = 0; written < size; ) {
                    int n = Math.min(chunk.length, size - written);
                    sink.write(chunk, 0, n);
                    sink.flush();
                    written += n;
                    sent.addAndGet(n);
                }
            }
        };
    }

    public void execute(Call call) throws IOException {
        call.execute().close();
    }
}

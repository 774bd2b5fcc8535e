/*
 * Collects what one speed test measured and turns it into the speed table's columns. The ping,
 * download and upload tasks fill the public fields and lists while running. Speeds are derived on
 * read, either from total bytes over duration or as a trimmed mean of per-interval speeds, and
 * latency comes from each server's median ping. recordReliability keeps the first network-change
 * code per phase, and SpeedField with getValue maps every column to a field or derived value.
 */
package app.sdk.measurements.speedtest;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The speed engine's result: what the ping, download and upload tasks measured, and the
 * reliability codes SpeedTest records when the network changes during a phase. Speeds are in
 * bits per second, durations in ms.
 */
public class MeasurementResult implements MeasurementOutput {

    /**
     * Selects which unreliability field recordReliability sets.
     */
    public enum TestPhase {
        LATENCY, DOWNLOAD, UPLOAD
    }

    /**
     * How the upload bytes were counted: by the OS traffic counters of the app, or by what the
     * HTTP request bodies wrote.
     */
    public enum ResultType {
        OS_TRAFFIC, HTTP
    }

    /**
     * The latencies (ms) of the answered pings to one server, and each ping's success flag (1
     * answered, 0 failed).
     */
    public static class Sample {
        public final String host;
        public final List<Float> values;
        public final List<Float> successes = new ArrayList<>();

        public Sample(String host, List<Float> values) {
            this.host = host;
            this.values = values;
        }
    }

    /**
     * networkConnection can change later; networkConnectionType keeps the constructor's value, and
     * that value is what the table stores.
     */
    public int networkConnection;
    public final int networkConnectionType;
    public int networkGeneration;
    /**
     * 0 means that no code has been recorded for the phase yet.
     */
    public int unreliabilityLatency;
    public int unreliabilityDownload;
    public int unreliabilityUpload;

    /**
     * One Sample per pinged server; getLatency takes the best median among them.
     */
    public final List<Sample> samples = new ArrayList<>();
    /**
     * The base URL the tasks download from and upload to; set by the ping task.
     */
    public String serverUrl;
    public String downloadHost;
    public String uploadHost;
    public int downloadThreads;
    public int uploadThreads;
    public long downloadBytes;
    public long uploadBytes;
    public long osTrafficUploadBytes;
    public long downloadDuration;
    public long uploadDuration;
    public long duration;
    /**
     * Defaults to HTTP; OS_TRAFFIC switches the trimmed upload column to the OS counter speeds.
     */
    public ResultType type = ResultType.HTTP;
    /**
     * Speeds (bit/s) of each interval of the transfer, from which the trimmed speeds are taken.
     */
    public List<Float> downloadSpeeds = new ArrayList<>();
    public List<Float> uploadSpeeds = new ArrayList<>();
    public List<Float> osTrafficUploadSpeeds = new ArrayList<>();

    public MeasurementResult(int networkConnection) {
        this.networkConnection = networkConnection;
        networkConnectionType = networkConnection;
    }

    /**
     * Keeps the first code recorded for a phase.
     */
    public void recordReliability(int code, TestPhase phase) {
        // Recording 2 and then 5 for DOWNLOAD leaves 2; recording 0 leaves the phase open for a
        // later code.
        switch (phase) {
            case LATENCY:
                if (unreliabilityLatency == 0) unreliabilityLatency = code;
                break;
            case DOWNLOAD:
                if (unreliabilityDownload == 0) unreliabilityDownload = code;
                break;
            case UPLOAD:
                if (unreliabilityUpload == 0) unreliabilityUpload = code;
                break;
        }
    }

    public long getDownloadSpeed() {
        return speed(downloadBytes, downloadDuration);
    }

    public long getUploadSpeed() {
        return speed(uploadBytes, uploadDuration);
    }

    public long getTrimmedDownloadSpeed() {
        return trimmedMean(downloadSpeeds);
    }

    public long getTrimmedUploadSpeed() {
        return trimmedMean(uploadSpeeds);
    }

    public long getTrimmedOsTrafficUploadSpeed() {
        return trimmedMean(osTrafficUploadSpeeds);
    }

    /**
     * The smallest of the servers' median latencies (ms), or -1 without a ping.
     */
    public int getLatency() {
        float min = Float.MAX_VALUE;
        for (Sample sample : samples) {
            // Takes the median per server, then the smallest across servers: medians 21.4 and 18.6
            // give 19.
            Float median = percentile(sample.values, 50);
            if (median != null && median < min) {
                min = median;
            }
        }
        // Also -1 when every server's value list is empty.
        return min == Float.MAX_VALUE ? -1 : Math.round(min);
    }

    /**
     * Nearest-rank percentile; null for an empty or null list.
     */
    public static Float percentile(List<Float> values, int percentile) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Float> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // Nearest rank: the 50th percentile of 4 values is rank ceil(2.0) = 2, the second
        // smallest, and the 10th percentile is rank ceil(0.4) = 1.
        int rank = (int) Math.ceil(percentile / 100.0 * sorted.size());
        // The clamp makes percentile 0 pick the smallest value and keeps the index inside the
        // list.
        return sorted.get(Math.max(0, Math.min(sorted.size() - 1, rank - 1)));
    }

    public static float average(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        float sum = 0;
        for (Float value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    private static long speed(long bytes, long durationMs) {
        // Bytes times 8 over ms divided by 1000: 5,000,000 bytes in 4000 ms give
        // 5,000,000*8000/4000 = 10,000,000 bit/s. Multiplying first keeps integer precision, and
        // the result is -1 when no duration was recorded.
        return durationMs > 0 ? bytes * 8000 / durationMs : -1;
    }

    /**
     * The mean of the interval speeds between the 10th and the 90th percentile, or -1 without any.
     */
    private static long trimmedMean(List<Float> speeds) {
        // With fewer than 10 speeds both bounds are the extremes and nothing is dropped; speeds 1
        // to 10 drop only the 10 and average 5. Values equal to a bound are kept.
        Float low = percentile(speeds, 10);
        Float high = percentile(speeds, 90);
        // high is non-null whenever low is, because both come from the same non-empty list.
        if (low == null) {
            return -1;
        }
        List<Float> kept = new ArrayList<>();
        for (Float value : speeds) {
            if (value >= low && value <= high) {
                kept.add(value);
            }
        }
        // The cast truncates the float mean toward zero.
        return (long) average(kept);
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        for (SpeedField field : SpeedField.values()) {
            SdkHelpers.putContentValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    public Object getValue(SpeedField field) {
        switch (field) {
            case ST_LATENCY:
                return getLatency();
            case ST_SERVER:
                return serverUrl;
            case ST_DOWNLOAD_SPEED:
                return getDownloadSpeed();
            case ST_DOWNLOAD_SPEED_TRIMMED:
                return getTrimmedDownloadSpeed();
            case ST_DOWNLOAD_BYTES:
                return downloadBytes;
            case ST_DOWNLOAD_DURATION:
                return downloadDuration;
            case ST_DOWNLOAD_THREADS:
                return downloadThreads;
            case ST_DOWNLOAD_HOST:
                return downloadHost;
            case ST_UPLOAD_SPEED:
                return getUploadSpeed();
            case ST_UPLOAD_SPEED_TRIMMED:
                // Only the trimmed column depends on type; ST_UPLOAD_SPEED always uses
                // uploadBytes.
                return type == ResultType.OS_TRAFFIC ? getTrimmedOsTrafficUploadSpeed() : getTrimmedUploadSpeed();
            case ST_UPLOAD_BYTES:
                return uploadBytes;
            case ST_UPLOAD_OS_BYTES:
                return osTrafficUploadBytes;
            case ST_UPLOAD_DURATION:
                return uploadDuration;
            case ST_UPLOAD_THREADS:
                return uploadThreads;
            case ST_UPLOAD_HOST:
                return uploadHost;
            case ST_RESULT_TYPE:
                // Stored as the constant's name, HTTP or OS_TRAFFIC.
                return type.name();
            case ST_CONNECTION_TYPE:
                return networkConnectionType;
            case ST_UNRELIABILITY_LATENCY:
                return unreliabilityLatency;
            case ST_UNRELIABILITY_DOWNLOAD:
                return unreliabilityDownload;
            case ST_UNRELIABILITY_UPLOAD:
                return unreliabilityUpload;
            default:
                return null;
        }
    }

    /**
     * The speed table's columns of the engine result.
     */
    public enum SpeedField implements ColumnSpec {
        ST_LATENCY(Integer.class),
        ST_SERVER(String.class),
        ST_DOWNLOAD_SPEED(Long.class),
        ST_DOWNLOAD_SPEED_TRIMMED(Long.class),
        ST_DOWNLOAD_BYTES(Long.class),
        ST_DOWNLOAD_DURATION(Long.class),
        ST_DOWNLOAD_THREADS(Integer.class),
        ST_DOWNLOAD_HOST(String.class),
        ST_UPLOAD_SPEED(Long.class),
        ST_UPLOAD_SPEED_TRIMMED(Long.class),
        ST_UPLOAD_BYTES(Long.class),
        ST_UPLOAD_OS_BYTES(Long.class),
        ST_UPLOAD_DURATION(Long.class),
        ST_UPLOAD_THREADS(Integer.class),
        ST_UPLOAD_HOST(String.class),
        ST_RESULT_TYPE(String.class),
        ST_CONNECTION_TYPE(Integer.class),
        ST_UNRELIABILITY_LATENCY(Integer.class),
        ST_UNRELIABILITY_DOWNLOAD(Integer.class),
        ST_UNRELIABILITY_UPLOAD(Integer.class);

        public final Class type;

        SpeedField(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            // Unlike UdpColumn, no version is stored per constant; every speed column reports the
            // same one.
            return 3076000;
        }
    }
}

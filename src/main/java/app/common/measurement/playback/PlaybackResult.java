package app.common.measurement.playback;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * What one playback session measured, written to the video row's {@link VideoColumn}s. Times are
 * ms from the start of the session; an unset time is -1.
 */
public class PlaybackResult implements MeasurementOutput {
    public String platform;
    public String player;
    public String host;
    public int[] bufferStrategy;
    public long resolveTime = -1;
    public long startTime = -1;
    public long loadTime = -1;
    public long bytes;
    /**
     * Why the session ended early, e.g. a source that could not be resolved; null when it played.
     */
    public String error;

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    public Object getValue(VideoColumn column) {
        switch (column) {
            case VIDEO_PLATFORM:
                return platform;
            case VIDEO_PLAYER:
                return player;
            case VIDEO_HOST:
                return host;
            case VIDEO_MIN_BUFFER_MS:
                return bufferStrategy == null ? null : bufferStrategy[0];
            case VIDEO_MAX_BUFFER_MS:
                return bufferStrategy == null ? null : bufferStrategy[1];
            case VIDEO_BUFFER_FOR_PLAYBACK_MS:
                return bufferStrategy == null ? null : bufferStrategy[2];
            case VIDEO_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS:
                return bufferStrategy == null ? null : bufferStrategy[3];
            case VIDEO_RESOLVE_TIME:
                return resolveTime;
            case VIDEO_START_TIME:
                return startTime;
            case VIDEO_LOAD_TIME:
                return loadTime;
            case VIDEO_BYTES:
                return bytes;
            case VIDEO_ERROR:
                return error;
            default:
                return null;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        for (VideoColumn column : VideoColumn.values()) {
            SdkHelpers.putContentValue(values, column.getName(), getValue(column));
        }
        return values;
    }
}

package app.common.measurement.playback;

import app.sdk.schema.ColumnSpec;

/**
 * The columns of one video test in the "video" table. The column name is the constant's name;
 * times are in ms and bytes are what the player loaded.
 */
public enum VideoColumn implements ColumnSpec {
    VIDEO_PLATFORM(3076000, String.class),
    VIDEO_PLAYER(3076000, String.class),
    VIDEO_HOST(3076000, String.class),
    VIDEO_MIN_BUFFER_MS(3076000, Integer.class),
    VIDEO_MAX_BUFFER_MS(3076000, Integer.class),
    VIDEO_BUFFER_FOR_PLAYBACK_MS(3076000, Integer.class),
    VIDEO_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS(3076000, Integer.class),
    VIDEO_RESOLVE_TIME(3076000, Long.class),
    VIDEO_START_TIME(3076000, Long.class),
    VIDEO_LOAD_TIME(3076000, Long.class),
    VIDEO_BYTES(3076000, Long.class),
    VIDEO_ERROR(3076000, String.class);

    public final Class type;
    public final int version;

    VideoColumn(int version, Class type) {
        this.type = type;
        this.version = version;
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
        return version;
    }
}

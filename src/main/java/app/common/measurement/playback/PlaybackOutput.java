package app.common.measurement.playback;

/**
 * How a playback session ended.
 */
public enum PlaybackOutput {
    /** The player loaded the whole media. */
    COMPLETED,
    /** The source could not be resolved or the player failed; the result holds the error. */
    ERROR
}

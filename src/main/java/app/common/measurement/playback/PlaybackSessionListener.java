package app.common.measurement.playback;

/**
 * Hears from a {@link PlaybackSession} while it plays and once when it ends.
 */
public interface PlaybackSessionListener {

    void onPlaybackProgress(PlaybackResult result, long bytes);

    void onPlaybackEnded(PlaybackResult result, PlaybackOutput output);
}

package app.common.measurement.playback;

import app.device.sensor.VideoTask;
import app.helpers.SdkHelpers;
import app.sdk.config.VideoTestConfig;

import e.b.a.b.o0.k_2;

import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * One playback of a video test: resolves the source of its video config through the task's
 * request, has the player load the media and reports the timings to its listener.
 */
public class PlaybackSession {
    public final VideoTask task;
    public PlaybackSessionListener listener;
    public VideoTestConfig videoTestConfig;
    /**
     * The media URL that the source resolved to in the current run.
     */
    public volatile String resolvedUrl;
    /**
     * Min buffer, max buffer, buffer for playback and after a rebuffer, in ms.
     */
    public int[] bufferStrategy;

    public PlaybackSession(VideoTask task) {
        this.task = task;
    }

    /**
     * Plays on a thread of its own; the listener hears the end exactly once.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "PlaybackSession").start();
    }

    void play() {
        final long startedAt = System.nanoTime();
        final PlaybackResult result = new PlaybackResult();
        result.platform = task.getName();
        result.bufferStrategy = bufferStrategy;
        try {
            if (videoTestConfig == null) {
                throw new IOException("no video test config");
            }
            result.player = videoTestConfig.name;
            // The template, if the task has one, takes the source (a video id); else the source is
            // the page or media URL itself.
            String source = task.urlTemplate == null ? videoTestConfig.source : String.format(task.urlTemplate, videoTestConfig.source);
            resolvedUrl = task.createRequest(source).resolve();
            result.resolveTime = elapsedMs(startedAt);
            HttpUrl mediaUrl = HttpUrl.parse(resolvedUrl);
            if (mediaUrl == null) {
                throw new IOException("not a media URL: " + resolvedUrl);
            }
            result.host = mediaUrl.host();
        } catch (Exception e) {
            result.error = e.getMessage() != null ? e.getMessage() : e.toString();
            listener.onPlaybackEnded(result, PlaybackOutput.ERROR);
            return;
        }
        final k_2 player = new k_2();
        player.setListener(new k_2.Listener() {
            @Override
            public void onStateChanged(int state) {
                if (state == k_2.STATE_READY && result.startTime < 0) {
                    result.startTime = elapsedMs(startedAt);
                } else if (state == k_2.STATE_ENDED) {
                    result.loadTime = elapsedMs(startedAt);
                    player.release();
                    listener.onPlaybackEnded(result, PlaybackOutput.COMPLETED);
                }
            }

            @Override
            public void onBytesLoaded(long bytes) {
                result.bytes = bytes;
                listener.onPlaybackProgress(result, bytes);
            }

            @Override
            public void onError(Exception error) {
                result.error = error.getMessage() != null ? error.getMessage() : error.toString();
                player.release();
                listener.onPlaybackEnded(result, PlaybackOutput.ERROR);
            }
        });
        player.play(SdkHelpers.getHttpClient(), resolvedUrl);
    }

    static long elapsedMs(long startedAt) {
        return (System.nanoTime() - startedAt) / 1_000_000L;
    }
}

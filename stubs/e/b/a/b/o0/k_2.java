package e.b.a.b.o0;

import e.b.a.b.m0.c_2;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain stand-in for the video player that the video engine drives (the player library is not
 * served). It loads the media over HTTP with the client it is given, reports its states and the
 * bytes loaded to its listener, and renders nothing. SpeedTask's availability check creates one.
 */
public class k_2 {
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public interface Listener {
        void onStateChanged(int state);

        void onBytesLoaded(long bytes);

        void onError(Exception error);
    }

    private volatile Listener listener;
    private volatile Call call;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the media on a thread of its own: BUFFERING, READY with the first bytes, ENDED at the
     * end of the stream; an HTTP or I/O failure goes to onError instead.
     */
    public void play(final OkHttpClient client, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(client, url);
            }
        }, "player").start();
    }

    public void release() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        listener = null;
    }

    private void load(OkHttpClient client, String url) {
        Listener current = listener;
        try {
            current.onStateChanged(STATE_BUFFERING);
            call = client.newCall(new Request.Builder().url(url).get().build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[c_2.c_3.v];
                long loaded = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (loaded == 0) {
                        current.onStateChanged(STATE_READY);
                    }
                    loaded += n;
                    current.onBytesLoaded(loaded);
                }
            }
            current.onStateChanged(STATE_ENDED);
        } catch (Exception e) {
            if (listener != null) {
                current.onError(e);
            }
        }
    }
}

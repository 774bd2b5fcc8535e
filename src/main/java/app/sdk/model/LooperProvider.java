package app.sdk.model;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs each task on one background looper thread, shared by every instance.
 */
public class LooperProvider implements Executor {
    public static final HandlerThread thread = new HandlerThread("cell-info-looper");
    public static final Handler handler;

    static {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}

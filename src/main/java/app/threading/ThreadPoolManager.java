/*
 * Runs background work on a shared executor with no core threads and no queue. Each submitted task
 * goes to an idle thread or a new one, up to maxPoolSize, and threads left idle for 60 seconds
 * end. Tasks that arrive while all threads are busy are rejected and dropped without notice. On
 * API 18 and 19, each task instead gets its own new thread.
 */
package app.threading;

import android.os.Build;
import android.os.Process;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    public static final class SingletonHolder {
        public static final ThreadPoolManager instance = new ThreadPoolManager();
    }

    public final ThreadPoolExecutor executor;

    /**
     * Twice the processor count plus one, so 4 processors allow 9 threads.
     */
    public static final int maxPoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    private ThreadPoolManager() {
        executor = new ThreadPoolExecutor(
                0,
                maxPoolSize,
                60,
                keepAliveUnit,
                new SynchronousQueue<Runnable>(),
                new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
    }

    @SuppressWarnings("PMD")
    public void execute(Runnable runnable) {
        int sdkInt = Build.VERSION.SDK_INT;
        // API 18 and 19 get a dedicated thread instead of the pool
        if (sdkInt == Build.VERSION_CODES.JELLY_BEAN_MR2 || sdkInt == Build.VERSION_CODES.KITKAT) {
            try {
                Thread thread = new Thread(runnable);
                thread.setName("MEAS_API18_THR");
                thread.start();
            } catch (IllegalThreadStateException ignored) {
            }
        } else {
            try {
                // With a SynchronousQueue, a full pool makes submit throw
                // RejectedExecutionException, which is swallowed here.
                executor.submit(runnable);
            } catch (RejectedExecutionException | NullPointerException ignored) {
            }
        }
    }
}

/*
 * Creates threads named MEASUREMENT_THREAD whose body first sets its own priority through
 * Process.setThreadPriority, ignoring any failure, and then runs the given task.
 */
package app.threading;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    public final int priority;

    public PriorityThreadFactory(int priority) {
        // Values below Thread.MIN_PRIORITY and above Thread.MAX_PRIORITY are both replaced by
        // Thread.MAX_PRIORITY, so 0 and 11 each store 10.
        if (priority < Thread.MIN_PRIORITY) {
            this.priority = Thread.MAX_PRIORITY;
        } else if (priority > Thread.MAX_PRIORITY) {
            this.priority = Thread.MAX_PRIORITY;
        } else {
            this.priority = priority;
        }
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Process.setThreadPriority(priority);
                } catch (Throwable ignored) {
                }
                runnable.run();
            }
        };
        Thread thread = new Thread(wrapperRunnable);
        thread.setName("MEASUREMENT_THREAD");
        return thread;
    }
}

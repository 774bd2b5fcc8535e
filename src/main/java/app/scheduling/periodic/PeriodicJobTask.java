package app.scheduling.periodic;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.PowerManager;

import app.routine.RoutineManager;
import app.schedule.EventScheduler;
import app.telemetry.AppUtils;

import java.util.List;

/**
 * Fires the PERIODIC event for one instruction every pollIntervalMs while the screen is
 * interactive, and blocks on lock while it is not.
 */
public class PeriodicJobTask extends AsyncTask {

    public final ScreenStateMonitor screenMonitor;

    public JobContext jobContext;

    public long pollIntervalMs;

    public JobHandle jobHandle;

    public final Object lock = new Object();

    public PeriodicJobTask(final ScreenStateMonitor screenMonitor,
                           final long pollIntervalMs,
                           final JobContext jobContext,
                           final JobHandle jobHandle) {
        this.screenMonitor = screenMonitor;
        this.jobContext = jobContext;
        this.pollIntervalMs = pollIntervalMs;
        this.jobHandle = jobHandle;
    }

    /**
     * Returns at once, without registering, when paused at start. Otherwise it runs until paused
     * or cancelled.
     */
    @Override
    public Object doInBackground(Object[] params) {

        // A new listener is made on each run. contains() compares by identity, so it is added
        // once.
        final TaskWakeListener screenListener = new TaskWakeListener(this);

        if (!AppUtils.isCollectionOff()) {
            final ScreenStateMonitor monitor = screenMonitor;
            final List<ScreenListener> listeners = monitor.listeners;

            // Register for screen-on broadcasts while at least one task is listening
            synchronized (listeners) {
                if (!monitor.listeners.contains(screenListener)) {
                    monitor.listeners.add(screenListener);
                }
                // One receiver is shared by all tasks on this monitor; only the first task
                // registers it.
                if (monitor.screenReceiver == null) {
                    monitor.screenReceiver = new ScreenReceiver(monitor);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.SCREEN_ON");
                    monitor.context.registerReceiver(monitor.screenReceiver, filter);
                }
            }

            while (true) {
                if (AppUtils.isCollectionOff() || isCancelled()) {
                    break;
                }

                final PowerManager powerManager = screenMonitor.powerManager;
                if (powerManager != null && powerManager.isInteractive())
                {
                    final JobRunInfo info = (JobRunInfo) jobContext;

                    try {
                        // Handler failures are swallowed so one bad run does not end the loop.
                        RoutineManager.Holder.INSTANCE.onEventTriggered(EventScheduler.ScheduleEvent.PERIODIC, info.jobTag);
                    } catch (Exception e) {
                    }

                    try {
                        // cancel(true) interrupts this sleep, and the loop then sees isCancelled
                        // and exits.
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException ignored) {
                    }
                }
                else
                {
                    /*Screen is off: wait until the screen listener notifies the lock*/
                    synchronized (lock) {
                        try {
                            // Woken by TaskWakeListener or an interrupt. Either way the loop
                            // rechecks pause, cancel and screen state. The screen is checked again
                            // under the lock, so a screen-on just before the wait is not missed.
                            if (powerManager == null || !powerManager.isInteractive()) {
                                lock.wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }

            // Unregister the receiver once no task is listening any more
            synchronized (listeners) {
                monitor.listeners.remove(screenListener);
                if (monitor.listeners.isEmpty()) {
                    ScreenReceiver receiver = monitor.screenReceiver;
                    if (receiver != null) {
                        monitor.context.unregisterReceiver(receiver);
                        // Set to null so the next task registers a fresh receiver.
                        monitor.screenReceiver = null;
                    }
                }
                return null;
            }
        }

        return null;
    }

    /**
     * AsyncTask calls this only for a run that was not cancelled. jobFinished with false asks for
     * no reschedule.
     */
    @Override
    public void onPostExecute(Object object) {
        /*The task has stopped running: remove it from the service and finish the job*/
        final JobRunInfo info = (JobRunInfo) jobContext;
        info.service.removeTask(info.jobTag);
        info.jobService.jobFinished(info.jobParameters, false);
    }
}

/*
 * Wakes a PeriodicJobTask blocked on its lock at every screen change, on or off. The task then
 * rechecks its own cancel and screen state.
 */
package app.scheduling.periodic;

/**
 * Wake and continue when the screen is changed
 */

public class TaskWakeListener implements ScreenListener
{
    public final PeriodicJobTask task;

    public TaskWakeListener(PeriodicJobTask periodicJobTask) {
        task = periodicJobTask;
    }

    @Override
    public void onScreenChanged(boolean turnedOn) {

        synchronized (task.lock)
        {
            task.lock.notifyAll();
        }
    }

}

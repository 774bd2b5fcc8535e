/*
 * Monitor whose start and stop do nothing, used by REFRESH_BASE_ROUTINES.
 */
package app.schedule;

public class NoOpMonitor implements EventMonitor {
    @Override
    public void startMonitoring() {

    }

    @Override
    public void stopMonitoring() {

    }
}

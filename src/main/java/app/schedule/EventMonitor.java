/*
 * Start and stop pair implemented by ScheduleEvent constants, NoOpMonitor and monitor classes.
 */
package app.schedule;

public interface EventMonitor {

    void startMonitoring();

    void stopMonitoring();
}

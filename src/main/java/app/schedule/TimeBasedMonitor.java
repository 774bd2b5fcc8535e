package app.schedule;

/**
 * Marker type; ScheduleEvent.isTimeBased checks whether an event's scheduler type implements it.
 */
public interface TimeBasedMonitor extends EventMonitor {
}

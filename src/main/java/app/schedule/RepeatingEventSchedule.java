/*
 * EventSchedule that also carries an interval, kept separate from the inherited start delay.
 */
package app.schedule;

public class RepeatingEventSchedule extends EventSchedule {
    public final long interval;

    public RepeatingEventSchedule(EventScheduler.ScheduleEvent eventType, long delay, long interval) {
        super(eventType, delay);
        this.interval = interval;
    }
}

/*
 * EventSchedule that adds nothing beyond its event and delay.
 */
package app.schedule;

public class SimpleEventSchedule extends EventSchedule {

    public SimpleEventSchedule(EventScheduler.ScheduleEvent event, long delay) {
        super(event, delay);
    }
}

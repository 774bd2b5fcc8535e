package app.schedule;

import app.schedule.EventScheduler.ScheduleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule tied to one event and a start delay; eventsToWaitFor starts empty.
 */
public class EventSchedule extends Schedule {
    public final long delay;
    public final ScheduleEvent event;
    public final List<ScheduleEvent> eventsToWaitFor = new ArrayList<>();

    public EventSchedule(ScheduleEvent event, long delay) {
        this.delay = delay;
        this.event = event;
    }
}

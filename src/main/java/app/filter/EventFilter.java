/*
 * Serializable pairing of a schedule event with a list of complement events. The factory of()
 * builds one through a Builder and adds the event's single complement. The public no-argument
 * constructor leaves both fields null.
 */
package app.filter;

import app.schedule.EventScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventFilter implements Serializable {

    public EventScheduler.ScheduleEvent action;
    public List<EventScheduler.ScheduleEvent> complements;

    public static EventFilter of(EventScheduler.ScheduleEvent inputEvent) {
        Builder builder = new Builder();
        builder.action = inputEvent;
        EventScheduler.ScheduleEvent complement = inputEvent.getComplement();
        // ArrayList accepts null, so a null complement is stored as one null entry.
        builder.complements.add(complement);
        return new EventFilter(builder);
    }

    private EventFilter(Builder builder) {
        this.action = builder.action;
        // The list is taken by reference, so the filter and its builder share it.
        this.complements = builder.complements;
    }

    public EventFilter() {
    }

    public static class Builder {

        public EventScheduler.ScheduleEvent action;

        public final List<EventScheduler.ScheduleEvent> complements = new ArrayList();

        public Builder() {
        }

    }
}

/*
 * Serializable, named list of ScheduleEvent values; subclasses add an event, a delay or an
 * interval. toString prints the list under the label interrupterEvents.
 */
package app.schedule;

import app.schedule.EventScheduler.ScheduleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Schedule implements Serializable {
    public String name;
    public List<ScheduleEvent> events = new ArrayList<>();

    @Override
    public String toString() {
        return "Schedule{" +
                "name='" + name + '\'' +
                ", interrupterEvents=" + events +
                '}';
    }
}

/*
 * Carries the EventMonitor that EventScheduler starts or stops for non-delayed instructions.
 */
package app.schedule;

public class Instruction {
    public EventMonitor monitor;

    public Instruction() {
    }

    public Instruction(String eventName) {
        monitor = EventScheduler.ScheduleEvent.valueOf(eventName);
    }
}

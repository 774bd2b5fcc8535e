/*
 * Instruction with a name and a start delay in milliseconds; EventScheduler picks how to run it by
 * its subclass, not by its monitor.
 */
package app.schedule;

public class DelayedInstruction extends Instruction {

    public final long delay;
    public final String name;

    public DelayedInstruction(String name, long delay) {
        this.monitor = EventScheduler.ScheduleEvent.PERIODIC;
        this.delay = delay;
        this.name = name;
    }
}

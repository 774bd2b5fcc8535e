/*
 * Adds a repeat period in milliseconds. EventScheduler runs periods under 60000 on a job or timer
 * and longer ones on a repeating alarm, where the period also steps missed trigger times forward.
 */
package app.schedule;

public class PeriodicInstruction extends DelayedInstruction {

    public final long period;

    public PeriodicInstruction(String name, long delay, long period) {
        super(name, delay);
        monitor = EventScheduler.ScheduleEvent.PERIODIC;
        this.period = period;
    }

    @Override
    public String toString() {
        return "PeriodicMonitorInstruction{" +
                "delay=" + delay +
                ", period=" + period +
                ", name='" + name + '\'' +
                '}';
    }
}

/*
 * DelayedInstruction that EventScheduler runs once, after its delay, through a single alarm.
 */
package app.schedule;

public class OneShotInstruction extends DelayedInstruction {

    public OneShotInstruction(String name, long delay) {
        super(name, delay);
    }
}

package app.device.sensor.instruction;

import app.device.measure.TimedTask;

/**
 * One measurement instruction: performed for an event, its result read after getTimeRequired.
 */
public interface Instruction extends TimedTask {
}

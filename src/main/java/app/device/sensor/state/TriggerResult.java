/*
 * Lets a trigger measurement pass its timeout into the result object it returns.
 */
package app.device.sensor.state;

public interface TriggerResult {

    void setTimeout(long timeout);
}

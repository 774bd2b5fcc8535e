/*
 * Produces growing retry delays in milliseconds: 15000 first, then each value times 1.5 (22500,
 * 33750, …), capped at 600000 from then on.
 */
package app.telemetry;

public class BackoffTimer {
    /**
     * -1 marks that no delay has been handed out yet.
     */
    public long currentDelay = -1;
    public long maxDelay = 10 * 60 * 1000;
    public long initialDelay = 15 * 1000;

    public long nextDelay() {
        if (currentDelay < maxDelay) {
            if (currentDelay < 0) {
                currentDelay = initialDelay < maxDelay ? initialDelay : maxDelay;
            } else {
                currentDelay = Math.min((long) (currentDelay * 1.5), maxDelay);
            }
            return currentDelay;
        }
        return maxDelay;
    }
}

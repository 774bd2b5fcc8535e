package app.telephony.monitor;

/**
 * Interface with necessary methods for an Monitor
 */
public interface Monitor {

    /**
     * Starts the monitor.
     */
    void start();

    /**
     * Stops the monitor.
     */
    void stop();
}

package app.device.measure;

import app.telephony.monitor.Monitor;

import java.util.Set;

/**
 * A measurement that needs these monitors running for its results.
 */
public interface ListenerProvider {
    Set<Monitor> getRequiredListeners();
}

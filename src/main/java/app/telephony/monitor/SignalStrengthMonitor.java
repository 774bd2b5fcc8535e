/*
 * Passes each signal-strength change, together with its telephony manager, to
 * SignalStrengthHandler, with one listener per manager registered by TelephonyMonitor. On stop,
 * after that listener is unregistered, it shuts down the executor held in the manager's SignalData
 * under its lock.
 */
package app.telephony.monitor;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.device.sensor.state.SignalData;
import app.device.sensor.state.SignalStrengthHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Signal Strength Monitor
 */
public class SignalStrengthMonitor extends TelephonyMonitor {

    public static final class SingletonHolder {
        public static final SignalStrengthMonitor INSTANCE = new SignalStrengthMonitor();
    }

    @Override
    public String getMonitorName() {
        return "SignalStrengthMonitor";
    }

    @Override
    public PhoneStateListener createListener(final TelephonyManager telephonyManager) {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                SignalStrengthHandler.handleSignalStrength(signalStrength, telephonyManager);
            }
        };
    }

    @Override
    public void onStop(TelephonyManager telephonyManager) {
        SignalData signalData = SignalStrengthHandler.getSignalData(telephonyManager);
        // The SignalData lock is held for the whole shutdown, which can take up to ten seconds, so
        // other code synchronizing on it waits.
        synchronized (signalData.lock) {
            if (signalData.executor != null) {
                signalData.executor.shutdown();
                try {
                    // Waits up to 5 seconds for queued tasks to finish; if they have not,
                    // shutdownNow interrupts the running tasks and waits 5 more seconds, and that
                    // second result is not checked.
                    if (!signalData.executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        signalData.executor.shutdownNow();
                        signalData.executor.awaitTermination(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ie) {
                    // Interrupted while waiting; stop the remaining tasks
                    signalData.executor.shutdownNow();
                }
            }
        }
    }

    @Override
    public int getListenEvents() {
        return PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
    }
}

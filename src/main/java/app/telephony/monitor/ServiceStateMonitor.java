/*
 * Forwards each service-state change, together with the telephony manager it came from, to
 * ServiceStateMeasurement.handleServiceState. TelephonyMonitor registers one such listener per
 * manager for LISTEN_SERVICE_STATE and unregisters it on stop.
 */
package app.telephony.monitor;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.device.sensor.state.ServiceStateMeasurement;

/**
 * Service State Data Monitor
 */
public class ServiceStateMonitor extends TelephonyMonitor {


    // region SINGLETON PATTERN
    public static final class SingletonHolder {
        public static final ServiceStateMonitor INSTANCE = new ServiceStateMonitor();
    }

    // endregion

    @Override
    public String getMonitorName() {
        return "ServiceStateMonitor";
    }

    @Override
    public void onStop(TelephonyManager telephonyManager) {
        //nothing
    }

    @Override
    public PhoneStateListener createListener(final TelephonyManager telephonyManager) {
        // Unlike the display-info monitor, there is no permission check here, so every manager
        // gets a listener.
        return new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                ServiceStateMeasurement.handleServiceState(serviceState, telephonyManager);
            }
        };
    }

    @Override
    public int getListenEvents() {
        return PhoneStateListener.LISTEN_SERVICE_STATE;
    }
}

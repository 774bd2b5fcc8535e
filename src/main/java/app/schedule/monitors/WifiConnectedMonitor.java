/*
 * Keeps one shared receiver for Wi-Fi network state broadcasts and turns each connected state into
 * a routine-service event. startMonitoring and stopMonitoring register and unregister it through
 * the app context, with the registered flag, guarded by the instance lock, making repeated calls
 * no-ops. onReceive checks the action and network info, then sends an ACTION_NEW_EVENT command
 * carrying WIFI_CONNECTED.
 */
package app.schedule.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.routines.RoutineService;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.schedule.EventMonitor;
import app.schedule.EventScheduler;

import java.util.Collections;

/**
 * Watches for a Wi-Fi network becoming connected. Registered at runtime while monitoring; each
 * match becomes a WIFI_CONNECTED event for the routine service.
 */
public class WifiConnectedMonitor extends BroadcastReceiver implements EventMonitor {

    /**
     * The nested holder creates the instance only when Holder is first touched, relying on class
     * initialization for one-time creation.
     */
    public static final class Holder {
        public static final WifiConnectedMonitor INSTANCE = new WifiConnectedMonitor();
    }

    public boolean registered;

    @Override
    public synchronized void startMonitoring() {
        if (!registered) {
            SdkHelpers.registerActions(this, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registered = true;
        }
    }

    @Override
    public synchronized void stopMonitoring() {
        if (registered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the flag check must come first.
            SdkHelpers.appContext.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra may be absent; a null result is caught by the check below before isConnected
        // is called.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Disconnected or still-connecting network states leave isConnected false and send
        // nothing.
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) || info == null || !info.isConnected()) {
            return;
        }
        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_NEW_EVENT");
        builder.event = EventScheduler.ScheduleEvent.WIFI_CONNECTED;
        // The event needs no routine name, but the dispatch runs once per list entry.
        builder.routineList = Collections.singletonList(null);
        RoutineService.sendCommand(builder.build());
    }
}

package app.telephony.monitor;

import static app.helpers.SdkHelpers.appContext;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.telemetry.TelephonyProviderHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Telephony Monitor
 */
public abstract class TelephonyMonitor implements Monitor {

    /**
     * List of telephony managers
     */
    public List<TelephonyManager> telephonyManagers = new ArrayList<>();
    /**
     * Map of telephony managers to their listeners
     */
    public final Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

    /**
     * Checks whether a monitor is running or not
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public HandlerThread handlerThread;

    /**
     * @return monitor name
     */
    public abstract String getMonitorName();

    public TelephonyMonitor() {
        // This runs before subclass fields are initialized, so a getMonitorName override must
        // return a constant and must not read instance state.
        handlerThread = new HandlerThread(getMonitorName());
        handlerThread.start();
    }

    /**
     * Starts the monitor.
     */
    @Override
    public void start() {
        // Only the call that flips running from false to true registers anything. Repeated start
        // calls do nothing until stop runs.
        if (running.compareAndSet(false, true)) {

            telephonyManagers = TelephonyProviderHolder.telephonyProvider.getTelephonyManagers(appContext);

            // stop drops the quitting thread, whose looper may still look alive for a while, so a
            // fresh thread is created for the next start. getLooper returns null once a thread
            // has finished.
            if (handlerThread == null || handlerThread.getLooper() == null) {
                handlerThread = new HandlerThread(getMonitorName());
                handlerThread.start();
            }
            // register the listeners on the handler thread
            new Handler(handlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Holds the monitor's lock, so stop never runs in the middle; once stop has
                    // run, nothing is registered that it would not unregister.
                    synchronized (TelephonyMonitor.this) {
                        if (!running.get()) {
                            return;
                        }
                        for (TelephonyManager telephonyManager : telephonyManagers) {
                            PhoneStateListener phoneStateListener = createListener(telephonyManager);
                            // A null listener means the subclass declined this manager. Such a
                            // manager is neither registered nor tracked in listeners, and onStop
                            // is never called for it.
                            if (phoneStateListener != null) {
                                telephonyManager.listen(phoneStateListener, getListenEvents());
                                listeners.put(telephonyManager, phoneStateListener);
                            }
                        }
                    }
                }
            });
        } else {
            // already running
            getMonitorName();
        }
    }

    /**
     * Stops the monitor.
     */
    @Override
    public synchronized void stop() {
        // Only the call that flips running from true to false performs the cleanup.
        if (running.compareAndSet(true, false)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread = null;
            }

            for (Map.Entry<TelephonyManager, PhoneStateListener> entry : listeners.entrySet()) {
                TelephonyManager mgr = entry.getKey();
                PhoneStateListener listener = entry.getValue();
                if (mgr != null && listener != null) {
                    // LISTEN_NONE unregisters the listener from that manager. onStop then runs
                    // once for each tracked entry.
                    mgr.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
                if (mgr != null) {
                    onStop(mgr);
                }

            }
            // The map is emptied so the next start begins with no stale registrations.
            listeners.clear();
        } else {
            // already stopped
            getMonitorName();
        }
    }

    /**
     * Creates listener
     *
     * @param telephonyManager The Telephony Manager to which the listener is to be added.
     * @return the phone state listener for telephony manager
     */
    public abstract PhoneStateListener createListener(TelephonyManager telephonyManager);

    /**
     * Releases resources held by the Monitor
     * @param telephonyManager The Telephony Manager to which the listener is to be removed.
     */
    public abstract void onStop(TelephonyManager telephonyManager);

    /**
     * @return phone state listen events
     */
    public abstract int getListenEvents();
}

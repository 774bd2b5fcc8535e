/*
 * Keeps the latest telephony display info for each telephony manager. TelephonyMonitor registers
 * the listener built by createListener for display-info changes, and each callback stores a fresh
 * holder with its timestamp in DisplayInfoHolder.byManager. The phone-state permission is checked
 * both when the listener is made and on every callback.
 */
package app.telephony.monitor;

import android.annotation.SuppressLint;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import app.device.sensor.state.DisplayInfoHolder;
import app.permission.PermissionsChecker;

/**
 * Telephony Display Info Monitor
 */
public class DisplayInfoMonitor  extends TelephonyMonitor {

    public PermissionsChecker permissionsChecker;

    public DisplayInfoMonitor() {
        this.permissionsChecker =  PermissionsChecker.Holder.instance;
    }

    @Override
    public String getMonitorName() {
        return "TelephonyDisplayInfoMonitor";
    }

    // region SINGLETON PATTERN
    public static final class SingletonHolder {
        public static final DisplayInfoMonitor INSTANCE = new DisplayInfoMonitor();
    }

    @Override
    public PhoneStateListener createListener(final TelephonyManager telephonyManager) {
        // Without the phone-state permission this returns null, and TelephonyMonitor.start then
        // registers nothing for this manager.
        if (permissionsChecker.hasPhoneState()) {
            return new PhoneStateListener() {
                @Override
                @SuppressLint("MissingPermission")
                public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
                    // Checked again because the permission can be revoked after registration; a
                    // callback that arrives without it stores nothing.
                    if (permissionsChecker.hasPhoneState()) {
                        super.onDisplayInfoChanged(telephonyDisplayInfo);
                        // Each SIM's manager keeps its own holder; the latest callback from that
                        // SIM replaces its info and timestamp.
                        DisplayInfoHolder displayInfoHolder = new DisplayInfoHolder();
                        displayInfoHolder.telephonyDisplayInfo = telephonyDisplayInfo;
                        displayInfoHolder.updateTime = System.currentTimeMillis();
                        DisplayInfoHolder.byManager.put(telephonyManager, displayInfoHolder);
                    }
                }
            };
        }
        return null;
    }

    /**
     * There are no per-manager resources to release here; the unregistering is done by
     * TelephonyMonitor.stop.
     */
    @Override
    public void onStop(TelephonyManager telephonyManager) {
        //nothing
    }

    // endregion

    @Override
    public int getListenEvents() {
        return PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
    }

}

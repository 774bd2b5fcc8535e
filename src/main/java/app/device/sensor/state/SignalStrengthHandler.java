/*
 * Both update paths write into the static signalByManager map through getSignalData, which creates
 * an entry for a TelephonyManager on first use. Both paths also point the static result at the
 * entry they touched. getTelephonyResults hands out the whole map, while retrieveResult returns
 * only that last entry, and each notifies the finish listeners first. getRequiredListeners names
 * the SignalStrengthMonitor singleton as the one listener this measurement needs.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.device.measure.ListenerProvider;
import app.device.measure.TelephonyAware;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.Monitor;
import app.telephony.monitor.SignalStrengthMonitor;

/**
 * The signal strength of each SIM. SignalStrengthMonitor pushes each change; perform also reads
 * the current value where the platform allows it (API 28).
 */
public class SignalStrengthHandler extends FinishListenerHub implements Instruction, TelephonyAware, ListenerProvider {
    /**
     * Static, so every instance and the monitor share it: one entry per TelephonyManager.
     */
    public static final Map<TelephonyManager, MeasurementOutput> signalByManager = new HashMap<>();
    /**
     * The entry last updated, returned by retrieveResult().
     */
    public static SignalData result = new SignalData();

    /**
     * Synchronized on the map, so two threads asking for the same manager share one SignalData.
     * The cast assumes every value is a SignalData, which holds for the entries put here.
     */
    public static SignalData getSignalData(TelephonyManager manager) {
        synchronized (signalByManager) {
            SignalData data = (SignalData) signalByManager.get(manager);
            if (data == null) {
                data = new SignalData();
                signalByManager.put(manager, data);
            }
            return data;
        }
    }

    /**
     * Takes a pushed update on the SIM's executor, started again after the monitor stopped it.
     */
    public static void handleSignalStrength(final SignalStrength signalStrength, TelephonyManager manager) {
        final SignalData data = getSignalData(manager);
        synchronized (data.lock) {
            // A shut-down executor would reject the task with RejectedExecutionException, so a new
            // one is made. Holding data.lock keeps this check and the execute call together
            // against a shutdown made under the same lock.
            if (data.executor == null || data.executor.isShutdown()) {
                data.executor = Executors.newSingleThreadExecutor();
            }
            // Updates for one SIM run one at a time, in arrival order, on that SIM's single
            // thread.
            data.executor.execute(new Runnable() {
                @Override
                public void run() {
                    data.update(signalStrength);
                }
            });
        }
        // This is set immediately, before the queued update has run, so retrieveResult may briefly
        // return this entry with its previous value.
        result = data;
    }

    @Override
    public Map<TelephonyManager, MeasurementOutput> getTelephonyResults() {
        // The live map itself is returned, so later updates show through it.
        notifyFinish();
        return signalByManager;
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        Set<Monitor> monitors = new HashSet<>();
        monitors.add(SignalStrengthMonitor.SingletonHolder.INSTANCE);
        return monitors;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public void perform(AnalyticsEvent event) {
        // TelephonyManager.getSignalStrength exists from API 28. Below that level only pushed
        // updates fill the map.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Context context = SdkHelpers.appContext;
        for (TelephonyManager tm : TelephonyProviderHolder.telephonyProvider.getTelephonyManagers(context)) {
            // The value is null when no signal strength is available. That SIM then keeps its
            // previous entry, or has none.
            SignalStrength signalStrength = tm.getSignalStrength();
            if (signalStrength != null) {
                SignalData data = getSignalData(tm);
                // Written directly on the calling thread, not through the SIM's executor.
                data.update(signalStrength);
                // With several SIMs, result ends up pointing at the last one that returned a
                // value.
                result = data;
            }
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }
}

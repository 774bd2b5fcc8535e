/*
 * Runs every 500 ms on the tracker's scheduler and builds one UI snapshot per tick. It first makes
 * each LocationTracker source perform, then collects their results into a CoreResult. It adds the
 * signal and service state of the SIM whose cell is shown, and stores the result on the tracker.
 * Finally it hands each of the tracker's listeners a UiFieldsForOs built from that result.
 */
package app.location;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

import app.cell.CellInfoReader;
import app.cell.UiFieldsListener;
import app.device.sensor.CoreResult;
import app.device.sensor.instruction.Instruction;
import app.device.sensor.state.CellSnapshot;
import app.device.sensor.state.ServiceStateMeasurement;
import app.device.sensor.state.ServiceStateResult;
import app.device.sensor.state.SignalData;
import app.device.sensor.state.SignalStrengthHandler;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.telephony.SimSubscription;
import app.sdk.telephony.TelephonyProvider;
import app.telemetry.TelephonyProviderHolder;

public class UiUpdateTask implements Runnable {
    private final LocationTracker tracker;

    public UiUpdateTask(LocationTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * An exception thrown out of run() would cancel the 500 ms schedule for good, so a failed tick
     * is dropped and the next one runs as usual.
     */
    @Override
    public void run() {
        try {
            update();
        } catch (RuntimeException e) {
        }
    }

    public void update() {
        var sources = LocationTracker.SOURCES;
        for (int i = 0; i < sources.length; i++) {
            var source = sources[i];
            // Every source performs before any result is read, so reading starts only after the
            // whole round has been triggered.
            source.perform(null);
        }

        var builder = new CoreResult.Builder();
        for (Instruction measurementHandler : LocationTracker.SOURCES) {
            if (measurementHandler.retrieveResult() != null) {
                MeasurementOutput result = measurementHandler.retrieveResult();
                // Results are keyed by their class: if two sources give the same class, the later
                // one in SOURCES wins.
                builder.results.put(result.getClass(), result);
            }
        }
        // The signal and service state are those of the SIM whose cell is shown: of the SIM's
        // manager with the subscription of the manager that the cell was read through.
        TelephonyProvider provider = TelephonyProviderHolder.telephonyProvider;
        // If no source gave a CellSnapshot, this throws NullPointerException. run then drops the
        // tick before lastResult or any listener is touched.
        SimSubscription shown = provider.findSubscription(SdkHelpers.appContext,
                ((CellSnapshot) builder.results.get(CellSnapshot.class)).telephonyManager);
        for (TelephonyManager tm : provider.getTelephonyManagers(SdkHelpers.appContext)) {
            SimSubscription sim = provider.findSubscription(SdkHelpers.appContext, tm);
            // If shown or this SIM is null, nothing is added. If several managers share the shown
            // subscription id, the last one's values are kept.
            if (shown != null && sim != null && sim.subscriptionId == shown.subscriptionId) {
                MeasurementOutput signal = SignalStrengthHandler.signalByManager.get(tm);
                MeasurementOutput serviceState = ServiceStateMeasurement.resultsByManager.get(tm);
                if (signal != null) {
                    builder.results.put(SignalData.class, signal);
                }
                if (serviceState != null) {
                    builder.results.put(ServiceStateResult.class, serviceState);
                }
            }
        }
        builder.name = "ui-update-measurement";
        // lastResult is replaced before the listeners are called, so it already holds this tick's
        // result while they run.
        tracker.lastResult = new CoreResult(builder);

        UiFieldsForOs uiFieldsForOs = new UiFieldsForOs(new CellInfoReader(tracker.lastResult));
        for (UiFieldsListener listener : tracker.listeners) {
            listener.onUiFields(uiFieldsForOs);
        }
    }
}

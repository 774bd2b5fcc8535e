package app.device.sensor.state;

import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.device.measure.ListenerProvider;
import app.device.measure.TelephonyAware;
import app.sdk.data.result.MeasurementOutput;
import app.telephony.monitor.DisplayInfoMonitor;
import app.telephony.monitor.Monitor;

/**
 * The displayed network type of each SIM. The platform only pushes it, so DisplayInfoMonitor keeps
 * DisplayInfoHolder's entries current and perform reads nothing itself.
 */
public class NetworkTypeMeasurement extends FinishListenerHub implements Instruction, ListenerProvider, TelephonyAware {

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        Set<Monitor> monitors = new HashSet<>();
        monitors.add(DisplayInfoMonitor.SingletonHolder.INSTANCE);
        return monitors;
    }

    @Override
    public void perform(AnalyticsEvent event) {
    }

    /**
     * A SIM has no entry, so all its columns are null, until the monitor got a first display info.
     */
    @Override
    public Map<TelephonyManager, MeasurementOutput> getTelephonyResults() {
        notifyFinish();
        return DisplayInfoHolder.byManager;
    }

    /**
     * An empty holder, all columns null: the display info is kept per SIM only.
     */
    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return new DisplayInfoHolder();
    }
}

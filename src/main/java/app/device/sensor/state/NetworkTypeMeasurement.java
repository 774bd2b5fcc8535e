package app.device.sensor.state;

import java.util.HashSet;
import java.util.Set;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.device.measure.ListenerProvider;
import app.sdk.data.result.MeasurementOutput;
import app.telephony.monitor.DisplayInfoMonitor;
import app.telephony.monitor.Monitor;

/**
 * The displayed network type. The platform only pushes it, so DisplayInfoMonitor keeps
 * DisplayInfoHolder current and perform reads nothing itself.
 */
public class NetworkTypeMeasurement extends FinishListenerHub implements Instruction, ListenerProvider {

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
     * An empty holder, all columns null, until the monitor got a first display info.
     */
    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        DisplayInfoHolder holder = DisplayInfoHolder.instance;
        return holder != null ? holder : new DisplayInfoHolder();
    }
}

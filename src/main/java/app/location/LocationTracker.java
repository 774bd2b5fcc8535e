package app.location;

import app.device.sensor.CoreResult;
import app.device.sensor.instruction.Instruction;
import app.device.sensor.state.CellTowerProbe;
import app.device.sensor.state.FusedLocationProvider;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.ResultListener;
import app.device.sensor.state.ServiceStateMeasurement;
import app.device.sensor.state.SignalStrengthHandler;
import app.device.sensor.state.TimeFixedLocation;
import app.device.sensor.state.TimeScan;
import app.device.sensor.state.WifiConnectedMeasurement;
import app.device.sensor.state.WifiStateMeasurement;
import app.cell.UiFieldsListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reacts to location results; stopUpdates() looks up the location source on a background thread
 * and passes this tracker to its unregister call.
 */
public class LocationTracker implements ResultListener {

    /**
     * One instance of each instruction, in this order, shared by every tracker because the array
     * is static.
     */
    public static final Instruction[] SOURCES = {
            new TimeScan(),
            new SignalStrengthHandler(),
            new CellTowerProbe(),
            new WifiStateMeasurement(),
            new WifiConnectedMeasurement(),
            new ServiceStateMeasurement(),
            new LocationMeasurement()
    };

    public ScheduledExecutorService scheduler;
    public CoreResult lastResult;

    public final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Copy-on-write lets listeners be added or removed while another thread iterates, and a
     * listener added twice is kept once.
     */
    public final Set<UiFieldsListener> listeners = new CopyOnWriteArraySet<>();

    public void stopUpdates() {
        // Runs the body only when started is true, and clears it in the same atomic step, so two
        // concurrent calls cannot both run it.
        if (started.getAndSet(false)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The source the remote config picks, set up on first use, on the executor thread.
                    FusedLocationProvider.source().unregister(LocationTracker.this);
                }
            });
            // The executor's thread ends once the task has run.
            executor.shutdown();
            // Runs on the calling thread right after the submit, without waiting for the
            // background task.
            scheduler.shutdownNow();
        }
    }

    @Override
    public void onResult(TimeFixedLocation location) {
    }
}

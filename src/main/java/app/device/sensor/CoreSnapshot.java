package app.device.sensor;

import app.device.sensor.state.LocationFixResult;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.NetworkStateTracker;
import app.sdk.data.result.MeasurementOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The core snapshot that a test's CORE_X_ rows carry: the core measurement, device state and
 * location run as the test's children, and one CoreResult per SIM from them.
 */
public class CoreSnapshot {
    public final MeasurementCore core = new MeasurementCore();
    public final NetworkStateTracker deviceState = new NetworkStateTracker();
    public final LocationMeasurement location = new LocationMeasurement();
    public final CountDownLatch coreFinished = new CountDownLatch(1);
    /** How long past its time required a core may take to build and publish its results. */
    public static final long PUBLISH_MARGIN_MS = 10000;

    /**
     * Starts the children. They get a copy of the test's event with saveResult off, so they store
     * nothing themselves; their results end up inside the test's rows instead.
     */
    public CoreSnapshot(AnalyticsEvent params) {
        AnalyticsEvent childParams = new AnalyticsEvent(params);
        childParams.saveResult = false;
        core.addOnFinishListener(coreFinished::countDown);
        core.perform(childParams);
        deviceState.refresh();
        location.perform(childParams);
    }

    /**
     * The core result of each SIM, named for the trigger and with the location attached; a SIM
     * without a result gives null. A fast test can end before the core's probes, so this waits
     * until the core has published, at most PUBLISH_MARGIN_MS past its own time required.
     */
    public List<CoreResult> simResults(String name) {
        try {
            coreFinished.await(core.getTimeRequired() + PUBLISH_MARGIN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        List<CoreResult> results = new ArrayList<>();
        for (MeasurementOutput simResult : core.getTelephonyResults().values()) {
            CoreResult coreResult = (CoreResult) simResult;
            if (coreResult != null) {
                coreResult.name = name;
                LocationFixResult locationResult = (LocationFixResult) location.retrieveResult();
                // A latitude of exactly 0.0 counts as no fix, and the location is not attached.
                if (locationResult != null && locationResult.getLocation() != null
                        && locationResult.getLocation().latitude != 0.0) {
                    coreResult.results.put(LocationFixResult.class, locationResult);
                }
            }
            results.add(coreResult);
        }
        return results;
    }

    /**
     * One row per SIM: its core result, the device state and the test's own result. Without any
     * SIM result the test still gets its row.
     */
    public List<CoreResult> rows(String name, MeasurementOutput testResult) {
        List<CoreResult> rows = simResults(name);
        if (rows.isEmpty()) {
            rows.add(null);
        }
        for (int i = 0; i < rows.size(); i++) {
            CoreResult row = rows.get(i) != null ? rows.get(i) : new CoreResult();
            row.name = name;
            row.results.put(deviceState.addressRecord.getClass(), deviceState.addressRecord);
            row.results.put(testResult.getClass(), testResult);
            rows.set(i, row);
        }
        return rows;
    }
}

package app.speedtest.core;

import app.sdk.measurements.speedtest.MeasurementResult;

/**
 * Called under the SpeedTest lock after the next task starts, and once more with JUST_COMPLETED.
 */
public interface StateListener {

    /**
     * Called after a test task completes, with the test result and the new state.
     *
     * @param result the result of the running test
     * @param state  the state the test has moved to
     */
    void onStateChanged(MeasurementResult result, TestState state);

}

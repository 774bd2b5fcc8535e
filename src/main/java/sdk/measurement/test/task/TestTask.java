package sdk.measurement.test.task;

import android.content.Context;

import app.sdk.measurements.speedtest.MeasurementResult;
import app.speedtest.core.TestState;

/**
 * One step of a speed test. start() returns at once; the step runs on its own thread and hands
 * the shared result to the callback when it is done, failed or not.
 */
public abstract class TestTask {

    public interface Callback {
        void onTaskCompleted(MeasurementResult result);
    }

    public Callback callback;
    /**
     * The state SpeedTest moves to when this step completes; a failed step marks it with an error.
     */
    public final TestState doneState;

    protected TestTask(TestState doneState) {
        this.doneState = doneState;
    }

    public void start(final MeasurementResult result, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    succeeded = TestTask.this.run(result, context);
                } catch (RuntimeException ignored) {
                }
                if (!succeeded) {
                    doneState.setDidError();
                }
                if (callback != null) {
                    callback.onTaskCompleted(result);
                }
            }
        }, getClass().getSimpleName()).start();
    }

    /**
     * Does the step's work on the task's thread.
     *
     * @return false when the step could not measure anything
     */
    protected abstract boolean run(MeasurementResult result, Context context);
}

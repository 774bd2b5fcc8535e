package app.speedtest.core;

/**
 * Called from finishTest after notifyFinish, at most once per run, and not when the run was
 * stopped.
 */
public interface CompletionListener {

    /**
     * Called once the speed test has completed.
     */
    void onCompleted();

}

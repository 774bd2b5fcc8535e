package app.sdk;

import android.content.Context;

/**
 * The running process's environment, one per process.
 */
public class ProcessEnvironment {
    private static final ProcessEnvironment INSTANCE = new ProcessEnvironment();

    public static ProcessEnvironment getInstance() {
        return INSTANCE;
    }

    /**
     * The target SDK version of the app the context belongs to.
     */
    public int getVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}

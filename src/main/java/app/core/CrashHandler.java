package app.core;

import app.core.config.ConfigSelector;

import io.sentry.Sentry;

/**
 * Installs a process-wide handler on construction; it hands each crash on to the default handler
 * set earlier, if any, before it exits.
 */
public class CrashHandler {

    public static CrashHandler instance;

    public CrashHandler(final SentryReporter reporter) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                // Report to Sentry when crash reporting is enabled in the config
                // Reporting stays off unless the background config sets crashreporter_enabled to
                // true.
                if (ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.getBooleanOr("crashreporter_enabled", false)) {
                    Sentry.captureException(t);
                }

                if (previous != null) {
                    previous.uncaughtException(thread, t);
                }
                // Exits with status 2 whether or not the crash was reported.
                System.exit(2);
            }
        });
    }
}

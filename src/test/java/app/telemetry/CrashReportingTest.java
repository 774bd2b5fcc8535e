/*
 * Drives AppUtils.initCrashReporting with a config file written to app storage and the DSN in
 * ApiKeyParser's sentryUrl, then crashes through whatever default uncaught-exception handler is
 * installed. A security manager that throws turns the handler's System.exit into a recorded
 * status. A Sentry beforeSend hook keeps events instead of sending them. setUp and tearDown clear
 * the CrashHandler and SentryReporter singletons, restore the earlier default handler, drop the
 * DSN and close Sentry, so each test starts with reporting off.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CrashHandler;
import app.core.SentryReporter;
import app.core.config.ConfigSelector;
import app.helpers.SdkHelpers;
import e.c.a.apikey.ApiKeyParser;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * initCrashReporting sets up Sentry from the credentials' DSN and the crash handler. The handler's exit is
 * caught by a security manager, and the earlier default handler is put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    /**
     * Any well-formed DSN will do here, because the beforeSend hook drops every event before it
     * would be delivered.
     */
    private static final String DSN = "http://public@127.0.0.1:9/7";

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Filled by the beforeSend hook in crash(). The hook returns null, so no captured event is
     * sent.
     */
    private final List<SentryEvent> sent = new ArrayList<>();
    /**
     * Each status passed to System.exit, recorded by the security manager in crash().
     */
    private final List<Integer> exits = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        // Saved so tearDown can put it back, since initCrashReporting replaces the process-wide
        // default handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.instance = null;
        SentryReporter.instance = null;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        CrashHandler.instance = null;
        SentryReporter.instance = null;
        ApiKeyParser.Holder.INSTANCE.sentryUrl = null;
        Sentry.close();
    }

    /**
     * Writes the config under the file name that loadConfigFromFile reads. It also stamps
     * config_download_time with the current time, as for a config that was just downloaded.
     */
    private void config(boolean crashReporterEnabled) throws Exception {
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(("{\"content\":{\"config\":{\"background\":{\"crashreporter_enabled\":"
                    + crashReporterEnabled + "}}}}").getBytes(StandardCharsets.UTF_8));
        }
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
    }

    /** Crashes through the installed default handler; what Sentry would send is kept in sent. */
    @SuppressWarnings("removal")
    private void crash() {
        // The hook can only be set when Sentry is on. Otherwise sent stays empty.
        if (Sentry.isEnabled()) {
            Sentry.getCurrentScopes().getOptions().setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        }
        SecurityManager previousManager = System.getSecurityManager();
        // checkExit throws, so the handler's System.exit unwinds back here instead of ending the
        // JVM. The empty checkPermission lets every other check pass so the test keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The handler is called directly on the current thread rather than by throwing, so it
            // runs synchronously and its exit is caught below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so that later code exits normally.
            System.setSecurityManager(previousManager);
        }
    }

    @Test
    public void initCrashReportingReportsCrashesWhenTheConfigEnablesItAndADsnIsGiven() throws Exception {
        config(true);
        ApiKeyParser.Holder.INSTANCE.sentryUrl = DSN;
        // The host's own handler, installed before the SDK's.
        List<Throwable> hostSaw = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> hostSaw.add(e));

        // The SDK's handler must pass crashes on to the handler it found: hostSaw below is
        // expected to hold the crash.
        AppUtils.initCrashReporting(context);

        assertTrue(Sentry.isEnabled());
        assertNotSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler());
        crash();
        assertEquals(1, sent.size());
        assertEquals("boom", sent.get(0).getThrowable().getMessage());
        assertEquals(1, hostSaw.size());
        assertEquals("boom", hostSaw.get(0).getMessage());
        // One exit, with status 2, beside one captured event and one call to the host handler.
        assertEquals(List.of(2), exits);
        // A second call keeps the handler it made.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        AppUtils.initCrashReporting(context);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void initCrashReportingLeavesReportingOffWithoutADsnOrWhenTheConfigDisablesIt() throws Exception {
        config(true);
        // An empty DSN keeps Sentry off even though the config allows reporting.
        ApiKeyParser.Holder.INSTANCE.sentryUrl = "";
        AppUtils.initCrashReporting(context);
        assertFalse(Sentry.isEnabled());

        // Undoes the first call's state so the second call installs its handler anew.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        CrashHandler.instance = null;
        SentryReporter.instance = null;
        // With crashreporter_enabled false, Sentry still starts from the DSN, but the crash
        // reaches no beforeSend hook. Nothing is captured, yet the handler still exits with status
        // 2.
        config(false);
        ApiKeyParser.Holder.INSTANCE.sentryUrl = DSN;
        AppUtils.initCrashReporting(context);
        assertTrue(Sentry.isEnabled());
        crash();
        assertTrue(sent.isEmpty());
        assertEquals(List.of(2), exits);
    }
}

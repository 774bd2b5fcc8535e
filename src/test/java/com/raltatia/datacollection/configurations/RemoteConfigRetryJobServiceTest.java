/*
 * Runs RemoteConfigRetryJobService.fetchConfigAndInit and the routine job handler directly against
 * StandInServer, which serves the config from the /standin/config.json resource. setUp sends the
 * shared OkHttp client through the server's redirect interceptor, fills ApiKeyParser with matching
 * credentials and endpoints, and writes an encrypted_api_key value through
 * RaltatiaContentProvider. The tests cover storing the config, 304 and 500 responses with a short
 * BackoffTimer, the stored fix in the config request, and consent turning scheduled routines on
 * and off. Robolectric runs no jobs, so runScheduledJobs runs each pending SDK job in place.
 */
package com.raltatia.datacollection.configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import app.device.info.DeviceInfo;
import app.device.sensor.state.FusedLocationProvider;
import app.device.sensor.state.TimeFixedLocation;
import app.helpers.SdkHelpers;
import app.preferences.PreferencesManager;
import app.routine.RoutineDatabase;
import app.routine.RoutineManager;
import app.routine.RoutineServiceParams;
import app.sdk.control.NdcSdkController;
import app.telemetry.BackoffTimer;
import app.telemetry.LocationPrefs;

import com.raltatia.datacollection.RaltatiaContentProvider;
import com.raltatia.datacollection.jobs.RoutineManagerJobService;
import com.raltatia.datacollection.routines.RoutineService;

import e.c.a.apikey.ApiKeyParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start path behind the API-key check (which does not pass under Robolectric): the config
 * job, the routine job and consent, run as their services run them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigRetryJobServiceTest {

    private Context app;
    private StandInServer server;
    private SharedPreferences prefs;
    private JobScheduler jobScheduler;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can restore it, whatever handler the start path installs.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        prefs = app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        jobScheduler = app.getSystemService(JobScheduler.class);
        server = new StandInServer("standin-client", "standin-secret");
        try (InputStream in = getClass().getResourceAsStream("/standin/config.json")) {
            server.setConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Every request goes through redirect(), so calls to the configured endpoints land on
        // StandInServer.
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.apiEndpoint = server.url();
        credentials.dataEndpoint = server.url();
        ContentValues values = new ContentValues();
        values.put("encrypted_api_key", "behind-the-check");
        app.getContentResolver().update(Uri.withAppendedPath(RaltatiaContentProvider.b(app), "api_key"), values, null, null);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        SdkHelpers.httpClient = null;
        server.stop();
    }

    /**
     * Delays of 10 to 100 ms keep retries quick. A fetch that keeps failing drives currentDelay up
     * to maxDelay, which the 500 case checks.
     */
    private BackoffTimer shortTimer() {
        BackoffTimer timer = new BackoffTimer();
        timer.initialDelay = 10;
        timer.maxDelay = 100;
        return timer;
    }

    @Test
    public void configIsStoredThenKeptOnA304AndRetriedOnAServerError() throws Exception {
        File config = new File(app.getFilesDir(), "default_config.json");
        RemoteConfigRetryJobService.fetchConfigAndInit(app, -1, shortTimer());
        assertTrue(config.exists());
        // A successful store stamps config_download_time. The later steps set it to 1 so the
        // stored config looks old and a new request is made.
        long downloaded = prefs.getLong("config_download_time", 0);
        assertTrue(downloaded > 0);
        byte[] stored = Files.readAllBytes(config.toPath());

        // A day later the client asks again with the stored config's hash, and the server says 304.
        prefs.edit().putLong("config_download_time", 1).commit();
        int requests = server.configRequests;
        RemoteConfigRetryJobService.fetchConfigAndInit(app, -1, shortTimer());
        // Exactly one more request, and the file is unchanged byte for byte: a 304 keeps the
        // stored config.
        assertEquals(requests + 1, server.configRequests);
        assertEquals(new String(stored, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

        prefs.edit().putLong("config_download_time", 1).commit();
        server.failWith(500);
        BackoffTimer timer = shortTimer();
        RemoteConfigRetryJobService.fetchConfigAndInit(app, -1, timer);
        // currentDelay at the 100 ms maxDelay shows the failing fetch was retried while the delay
        // grew to its cap.
        assertEquals(timer.maxDelay, timer.currentDelay);
    }

    @Test
    public void theLastFixGoesWithTheConfigRequestWithADecimalPointInAnyLocale() throws Exception {
        // Interceptors run in the order they were added, so this one records each URL before
        // redirect() rewrites it.
        List<HttpUrl> asked = new CopyOnWriteArrayList<>();
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            asked.add(chain.request().url());
            return chain.proceed(chain.request());
        }).addInterceptor(server.redirect()).build();
        TimeFixedLocation fix = new TimeFixedLocation("gps");
        fix.latitude = 52.520008;
        fix.longitude = 13.404954;
        // Saved through LocationPrefs: once reset below, the provider starts from this stored fix.
        LocationPrefs.Holder.INSTANCE.saveLocation(fix);
        // The location source is process-wide; here it is set up anew and starts from the stored fix.
        FusedLocationProvider.Holder.instance.locationClient = null;
        FusedLocationProvider.Holder.instance.latestLocation = null;
        DeviceInfo.getInstance().setRunSpeed(2);
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma. The query must still carry a point, so
        // the formatting cannot follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            RemoteConfigRetryJobService.fetchConfigAndInit(app, -1, shortTimer());
        } finally {
            // Restored in finally so the German locale does not leak into later tests.
            Locale.setDefault(locale);
        }
        HttpUrl url = asked.get(0);
        // 52.520008 arrives as 52.52 and 13.404954 as 13.405, which fits rounding to three
        // decimals.
        assertEquals("52.52", url.queryParameter("latitude"));
        assertEquals("13.405", url.queryParameter("longitude"));
    }

    @Test
    public void consentOnSchedulesTheRoutinesAndConsentOffCancelsThem() throws Exception {
        // Consent acts through jobs. Nothing changes until runScheduledJobs runs them, and the
        // routines table fills in the background, hence waitFor.
        NdcSdkController controller = new NdcSdkController(app, new PreferencesManager(app));
        controller.setEnabled(true);
        runScheduledJobs();
        assertTrue(waitFor(() -> prefs.getBoolean("pref_data_collection_enabled", false) && routines() > 0));
        assertEquals(2, prefs.getInt("runSpeed", -1));

        // An INIT without a method changes nothing.
        RoutineService.sendCommand(new RoutineServiceParams.ServiceParamsBuilder("ACTION_INIT_SDK").build());
        runScheduledJobs();
        // A fixed pause, since there is no change to wait for. The routines must still be present
        // after it.
        Thread.sleep(300);
        assertTrue(routines() > 0);

        controller.setEnabled(false);
        runScheduledJobs();
        // The routines are cancelled before the flag is saved: wait for both.
        assertTrue(waitFor(() -> routines() == 0 && !prefs.getBoolean("pref_data_collection_enabled", true)));
    }

    /** Robolectric runs no jobs: each pending SDK job runs here as its service runs it. */
    private void runScheduledJobs() {
        // First the config job, id 10122018, whose transient extras carry the SDK method. It is
        // cancelled so a later pass does not run it again.
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == 10122018) {
                jobScheduler.cancel(job.getId());
                RemoteConfigRetryJobService.fetchConfigAndInit(app,
                        job.getTransientExtras().getInt("sdk_method_extras"), shortTimer());
            }
        }
        // A second pass runs each RoutineManagerJobService job, including any the config job just
        // scheduled, through SdkHelpers.handleRoutineAction with the shared RoutineManager.
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(RoutineManagerJobService.class.getName())) {
                jobScheduler.cancel(job.getId());
                SdkHelpers.handleRoutineAction(job.getTransientExtras(), RoutineManager.Holder.INSTANCE);
            }
        }
    }

    private static int routines() {
        // Counts distinct routine names, so several rows of one routine count once.
        try (Cursor cursor = RoutineDatabase.getInstance().getDatabase()
                .rawQuery("SELECT DISTINCT name FROM routines", null)) {
            return cursor.getCount();
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns a final check so a late
        // success still counts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}

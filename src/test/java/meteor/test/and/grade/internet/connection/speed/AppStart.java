/*
 * Runs the app through three stages and prints the SDK's stored state after each. The first stage
 * is a launch without consent, the second a relaunch with consent, and the third fires each
 * routine alarm. Every stage needs the one before it: a key must be stored before the relaunch,
 * and routine alarms exist only after the scheduled jobs have run. Network traffic reaches
 * StandInServer through an OkHttp interceptor. Progress is awaited by polling, with waitFor here
 * and SystemRunner.runJobsUntil for jobs.
 */
package meteor.test.and.grade.internet.connection.speed;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.routine.RoutineDatabase;

import e.c.a.apikey.ApiKeyParser;

import com.raltatia.datacollection.RaltatiaContentProvider;
import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start command (README): runs the app under Robolectric against the stand-in server with
 * the config file in src/test/resources/standin, and prints what the SDK did. Robolectric has no
 * job runner, so the jobs the SDK schedules are run here the way their services run them. Start
 * it with -Dtest=AppStart; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Robolectric creates the Application and runs its onCreate before the test body starts,
        // which is why the first printed line says onCreate already ran.
        Application app = (Application) RuntimeEnvironment.getApplication();
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        StandInServer server = new StandInServer("standin-client", "standin-secret");
        // If the resource is missing from the test classpath, getResourceAsStream returns null and
        // readAllBytes throws a NullPointerException, ending the run.
        try (InputStream in = AppStart.class.getResourceAsStream("/standin/config.json")) {
            server.setConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Requests made through SdkHelpers.httpClient after this point go through
        // server.redirect().
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        print("stand-in server at " + server.url());

        print("first launch, no consent given: Application.onCreate ran");
        // Polls for up to about 5 seconds (100 tries, 50 ms apart) for a non-empty api_key in the
        // SDK's provider.
        boolean keyStored = waitFor(() -> !TextUtils.isEmpty(SdkHelpers.readStringFromProvider(app, "api_key")));
        print("API key check: " + (keyStored ? "passed; the key is stored in the SDK's provider"
                : "did not pass under Robolectric; the SDK stays off, as on a device with a bad key"));
        printState(app, jobScheduler);
        if (!keyStored) {
            // Behind the check: the provider holds a stored key (a marker, not a key) and the
            // credentials point at the stand-in, as if the check had passed.
            print("going on behind the check: stand-in credentials, a marker stored as the key");
            // Points the ApiKeyParser singleton's endpoints and credentials at the server, so the
            // SDK's later requests use them as if the key had been parsed.
            ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
            credentials.clientId = "standin-client";
            credentials.clientSecret = "standin-secret";
            credentials.apiEndpoint = server.url();
            credentials.dataEndpoint = server.url();
            ContentValues values = new ContentValues();
            values.put("encrypted_api_key", "behind-the-check");
            // Writes the marker to the encrypted_api_key column at the provider's api_key path,
            // where the readStringFromProvider check above looks.
            app.getContentResolver().update(Uri.withAppendedPath(RaltatiaContentProvider.b(app), "api_key"), values, null, null);
        }

        print("the user gives consent (consent_level = ON) and the app starts again");
        // Uses commit rather than apply, so the consent level (2) is written before the onCreate
        // below reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("consent_level", 2).commit();
        app.onCreate();
        print("running the jobs the SDK schedules as the system runs them: the remote-config job, then the routine job");
        SharedPreferences prefs = app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        // Runs pending jobs, with no service class given, until collection is enabled and at least
        // one alarm is set.
        SystemRunner.runJobsUntil(app, null, () -> prefs.getBoolean("pref_data_collection_enabled", false)
                && !SystemRunner.alarmNames(app).isEmpty());
        print("config requests served: " + server.configRequests);
        printState(app, jobScheduler);
        // Counts are taken before each alarm, so the wait ends at the first new upload or the
        // first new stored row, whichever comes first.
        for (String routine : SystemRunner.alarmNames(app)) {
            int before = server.uploads.size();
            long rowsBefore = coreRows();
            print("firing the alarm of \"" + routine + "\" and running the job it schedules");
            SystemRunner.fireAlarm(app, routine);
            SystemRunner.runJobsUntil(app, RoutineManagerJobService.class,
                    () -> server.uploads.size() > before || coreRows() > rowsBefore);
            print("  core rows stored: " + coreRows());
        }
        // Uploads can arrive after the loop ends, so this waits up to about 5 seconds for at least
        // one before listing them.
        waitFor(() -> !server.uploads.isEmpty());
        for (StandInServer.Upload upload : server.uploads) {
            print("upload received by the stand-in: " + upload.type + ", " + upload.body.length() + " bytes");
        }
        printState(app, jobScheduler);
        server.stop();
    }

    /**
     * The defaults (0, false, -1) print when a value was never stored, which tells "not yet" apart
     * from a stored value.
     */
    private static void printState(Context context, JobScheduler jobScheduler) {
        File config = new File(context.getFilesDir(), "default_config.json");
        SharedPreferences prefs = context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        print("  config stored: " + (config.exists() ? config.length() + " bytes" : "no")
                + ", config_download_time = " + prefs.getLong("config_download_time", 0));
        print("  collection: pref_data_collection_enabled = " + prefs.getBoolean("pref_data_collection_enabled", false)
                + ", runSpeed = " + prefs.getInt("runSpeed", -1));
        print("  routines registered: " + routines());
        print("  pending jobs: " + jobScheduler.getAllPendingJobs().size());
        print("  alarms set: " + SystemRunner.alarmNames(context));
    }

    private static long coreRows() {
        return DatabaseUtils.queryNumEntries(MeasurementStore.getInstance().getDatabase(), "composite_measurements");
    }

    /**
     * DISTINCT collapses a name that appears in several rows; ORDER BY keeps the output stable
     * between runs, and try-with-resources closes the cursor.
     */
    private static List<String> routines() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = RoutineDatabase.getInstance().getDatabase()
                .rawQuery("SELECT DISTINCT name FROM routines ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * Idles the main looper before each sleep, so work posted to the main thread can make the
     * condition true. The condition is read once more at the end, so the caller gets false after
     * 100 failed tries.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * The prefix lets these lines be picked out of the rest of the test output.
     */
    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}

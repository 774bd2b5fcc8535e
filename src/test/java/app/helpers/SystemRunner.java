package app.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import app.core.config.ConfigSelector;
import app.telemetry.LocationPrefs;

import com.raltatia.datacollection.internal.UiUpdaterService;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does what the system does for the SDK and Robolectric does not: it runs the jobs the SDK
 * scheduled, each by starting its job service, and fires the alarms it set.
 */
public final class SystemRunner {

    private SystemRunner() {
    }

    /**
     * Runs each pending job whose service is of the given class once, as the system runs a job
     * that is due: it leaves the pending list and its service's onStartJob gets its parameters.
     * With no class, only the jobs due at once run, not those with a minimum latency. Returns the
     * jobs run.
     */
    public static List<JobInfo> runJobs(Context context, Class<? extends JobService> service) throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> run = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (service == null ? job.getMinLatencyMillis() > 0 : !job.getService().getClassName().equals(service.getName())) {
                continue;
            }
            scheduler.cancel(job.getId());
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService jobService = Robolectric.setupService(type);
            jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, true, false, false, null, null, null));
            run.add(job);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return run;
    }

    /**
     * Runs the jobs of the given service as they come, until the condition holds or 10 s pass.
     */
    public static boolean runJobsUntil(Context context, Class<? extends JobService> service, BooleanSupplier condition)
            throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            runJobs(context, service);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Starts collection as the SDK does once its key is stored (startRoutineService with the ON
     * method), with the given config stored as freshly downloaded: the remote-config job, then
     * the INIT routine job that registers the plan, run until collection is on and the plan has
     * set its alarms.
     */
    public static void startPlan(Context context, String config) throws Exception {
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        SharedPreferences prefs = context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        prefs.edit().putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
        SdkHelpers.startRoutineService(context, 2);
        if (!runJobsUntil(context, null, () -> prefs.getBoolean("pref_data_collection_enabled", false)
                && !alarmNames(context).isEmpty())) {
            throw new AssertionError("the plan set no alarm");
        }
    }

    /**
     * The app's UI turns the location feed on (UiUpdaterService's code 1) and the device gets a
     * fix, until the SDK has saved it.
     */
    public static void locate(Context context, double latitude, double longitude) throws Exception {
        IBinder feed = Robolectric.buildService(UiUpdaterService.class).create().get().onBind(new Intent());
        Parcel start = Parcel.obtain();
        start.writeInterfaceToken("com.raltatia.datacollection.internal.IUiUpdateInterface");
        feed.transact(1, start, null, IBinder.FLAG_ONEWAY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        for (int i = 0; i < 100 && LocationPrefs.Holder.INSTANCE.loadSavedLocation().latitude == 0; i++) {
            Thread.sleep(50);
            shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The routine names of the alarms set, as PeriodicReceiver's PendingIntents carry them.
     */
    public static List<String> alarmNames(Context context) {
        List<String> names = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context)) {
            names.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRAS_ROUTINE_NAME"));
        }
        return names;
    }

    /**
     * Fires the alarm of the named routine, as the alarm manager does when it is due. The plan sets
     * its alarms one after another, so this waits up to 5 s for the named one to be set.
     */
    public static void fireAlarm(Context context, String name) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context)) {
                if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRAS_ROUTINE_NAME"))) {
                    shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no alarm for " + name + " in " + alarmNames(context));
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }
}

package com.raltatia.datacollection.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.config.ConfigSelector;
import app.device.info.DeviceInfo;
import app.device.sensor.state.EmptyInstruction;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.routine.Routine;
import app.routine.RoutineManager;
import app.routine.RoutineServiceParams;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The routine commands as the program sends them (RoutineServiceParams through routineToBundle),
 * run by RoutineService and by RoutineManagerJobService on the routine manager.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutineServiceTest {

    private Context context;
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    private JobScheduler jobScheduler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        prefs = context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        alarmManager = context.getSystemService(AlarmManager.class);
        jobScheduler = context.getSystemService(JobScheduler.class);
        // A fresh config, so no routine task downloads one, and no upload is due.
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write("{\"content\":{\"config\":{\"background\":{\"core_enabled\":true}}}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        prefs.edit().putLong("config_download_time", System.currentTimeMillis()).commit();
        ConfigSelector.InstanceHolder.instance.loadConfigFromFile();
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
        // The manager is one per process: the routines of an earlier test go first.
        RoutineManager.Holder.INSTANCE.onStart();
    }

    private static RoutineServiceParams.ServiceParamsBuilder command(String action) {
        return new RoutineServiceParams.ServiceParamsBuilder(action);
    }

    private static Routine bootRoutine(String name, long period) {
        return routine(name, period, ScheduleEvent.DEVICE_BOOT);
    }

    private static Routine routine(String name, long period, ScheduleEvent event) {
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = name;
        builder.measurement = new EmptyInstruction();
        builder.schedule = new RepeatingEventSchedule(event, 1000L, period);
        return builder.build();
    }

    private void startService(RoutineServiceParams.ServiceParamsBuilder command) {
        Intent intent = new Intent(context, RoutineService.class).putExtras(SdkHelpers.routineToBundle(command.build()));
        Robolectric.buildService(RoutineService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the command as its job; true once the job service has finished the job. */
    private boolean startJob(RoutineServiceParams.ServiceParamsBuilder command) throws Exception {
        RoutineManagerJobService service = Robolectric.setupService(RoutineManagerJobService.class);
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(),
                SdkHelpers.routineToBundle(command.build()), null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        return waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    private long routines(String name) {
        return DatabaseUtils.queryNumEntries(RoutineManager.Holder.INSTANCE.routineDatabase.getDatabase(),
                "routines", name == null ? null : "NAME = ?", name == null ? null : new String[]{name});
    }

    private int sdkJobs() {
        return SdkHelpers.getPendingSdkJobs(jobScheduler).size();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        return condition.call();
    }

    @Test
    public void serviceAddsRunsAndDeletesRoutines() throws Exception {
        for (Routine routine : new Routine[]{routine("daily", 86400000L, ScheduleEvent.SCREEN_ON),
                routine("fast", 15000L, ScheduleEvent.SCREEN_ON)}) {
            RoutineServiceParams.ServiceParamsBuilder add = command("ACTION_ADD_ROUTINE");
            add.routine = routine;
            startService(add);
            assertTrue(waitFor(() -> routines(routine.name) > 0));
        }

        // The event starts the routines waiting on it: the long one on an alarm, the short one
        // on a job.
        RoutineServiceParams.ServiceParamsBuilder event = command("ACTION_NEW_EVENT");
        event.event = ScheduleEvent.SCREEN_ON;
        event.routineList = Arrays.asList("daily", "fast");
        startService(event);
        assertTrue(waitFor(() -> shadowOf(alarmManager).getScheduledAlarms().size() == 1 && sdkJobs() == 1));

        RoutineServiceParams.ServiceParamsBuilder delete = command("ACTION_DELETE_ROUTINE");
        delete.routineList = Arrays.asList("daily");
        startService(delete);
        assertTrue(waitFor(() -> routines("daily") == 0));
        assertTrue(routines("fast") > 0);

        startService(command("ACTION_DELETE_ALL"));
        assertTrue(waitFor(() -> routines(null) == 0));
    }

    @Test
    public void jobServiceCancelsJobsAndAlarmsAndFinishesTheJob() throws Exception {
        RoutineManager manager = RoutineManager.Holder.INSTANCE;
        manager.onRoutineReady(bootRoutine("daily", 86400000L));
        manager.onRoutineReady(bootRoutine("fast", 15000L));
        manager.runRoutinesForEvent(ScheduleEvent.DEVICE_BOOT);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(1, sdkJobs());

        assertTrue(startJob(command("ACTION_CANCEL_ALL_JOBS")));
        assertEquals(0, sdkJobs());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        assertTrue(startJob(command("ACTION_CANCEL_ALL_ALARMS")));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void initSdkSetsTheCollectionStateOnlyWhenAMethodIsSent() throws Exception {
        RoutineServiceParams.ServiceParamsBuilder init = command("ACTION_INIT_SDK");
        init.sdkMethod = 2;
        assertTrue(startJob(init));
        assertTrue(prefs.getBoolean("pref_data_collection_enabled", false));
        assertEquals(2, prefs.getInt("runSpeed", -1));
        long registered = routines(null);
        assertTrue(registered > 0);

        // Without a method nothing is cancelled.
        startService(command("ACTION_INIT_SDK"));
        Thread.sleep(200);
        assertEquals(registered, routines(null));
        assertTrue(prefs.getBoolean("pref_data_collection_enabled", false));

        // After an update the config is due again and collection resumes at the stored speed.
        RoutineServiceParams.ServiceParamsBuilder uiRoutine = command("ACTION_ADD_ROUTINE");
        uiRoutine.routine = bootRoutine("ui_update_routine", 86400000L);
        startService(uiRoutine);
        assertTrue(waitFor(() -> routines("ui_update_routine") > 0));
        DeviceInfo.getInstance().setRunSpeed(3);
        startService(command("ACTION_REFRESH_SDK_AFTER_UPDATE"));
        assertEquals(0L, prefs.getLong("config_download_time", -1));
        assertTrue(waitFor(() -> routines("ui_update_routine") == 0 && prefs.getInt("runSpeed", -1) == 2));
        assertEquals(registered, routines(null));
    }
}

/*
 * Sends routine commands the way the program builds them, RoutineServiceParams turned into a
 * bundle by SdkHelpers.routineToBundle, to RoutineService and to RoutineManagerJobService. Results
 * are read from the routines table, the pending SDK jobs, the scheduled alarms and the
 * oscontribution preferences. setUp sets the shared context and puts both scheduler check times at
 * now. Commands finish asynchronously, so checks go through waitFor, which polls for about 5 s.
 * The tests add, trigger and delete routines, cancel jobs and then alarms, refresh after an
 * update, and add a routine on a default schedule followed by another.
 */
package com.raltatia.datacollection.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.PersistableBundle;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.info.DeviceInfo;
import app.device.sensor.state.EmptyInstruction;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.routine.Routine;
import app.routine.RoutineDatabase;
import app.routine.RoutineServiceParams;
import app.schedule.DefaultSchedule;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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
        // The same preferences the refresh test reads config_download_time and runSpeed from.
        prefs = context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        alarmManager = context.getSystemService(AlarmManager.class);
        jobScheduler = context.getSystemService(JobScheduler.class);
        // No upload is due.
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
    }

    /** The plan that the INIT routine job registers: "cells" on SCREEN_ON and "daily", each on an alarm. */
    private void startPlan() throws Exception {
        // Config with core collection enabled, a 60000 ms delay and a 900000 ms period.
        SystemRunner.startPlan(context, "{\"content\":{\"config\":{\"background\":{\"core_enabled\":true,"
                + "\"core_delay_standard\":60000,\"core_period_standard\":900000}}}}");
    }

    private static RoutineServiceParams.ServiceParamsBuilder command(String action) {
        return new RoutineServiceParams.ServiceParamsBuilder(action);
    }

    /**
     * Each routine runs an EmptyInstruction on a RepeatingEventSchedule started by event, with
     * 1000L and the given period as its timing arguments.
     */
    private static Routine routine(String name, long period, ScheduleEvent event) {
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = name;
        builder.measurement = new EmptyInstruction();
        builder.schedule = new RepeatingEventSchedule(event, 1000L, period);
        return builder.build();
    }

    private void startService(RoutineServiceParams.ServiceParamsBuilder command) {
        // The command goes through routineToBundle into the intent extras, the same path the
        // program uses.
        Intent intent = new Intent(context, RoutineService.class).putExtras(SdkHelpers.routineToBundle(command.build()));
        // A new service instance for each command; startCommand with flags 0 and start id 1
        // delivers the intent once.
        Robolectric.buildService(RoutineService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the command as its job; true once the job service has finished the job. */
    private boolean startJob(RoutineServiceParams.ServiceParamsBuilder command) throws Exception {
        RoutineManagerJobService service = Robolectric.setupService(RoutineManagerJobService.class);
        // The command bundle is passed as the transient extras of job 1; the remaining arguments
        // are null, empty or false.
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(),
                SdkHelpers.routineToBundle(command.build()), null, 0, false, false, false, null, null, null);
        // onStartJob must return true, meaning the work goes on after it returns and the job is
        // finished later, which the wait on the next line catches.
        assertTrue(service.onStartJob(params));
        return waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    private long routines(String name) {
        // Counts every row when name is null, otherwise only the rows whose NAME equals it.
        return DatabaseUtils.queryNumEntries(RoutineDatabase.getInstance().getDatabase(),
                "routines", name == null ? null : "NAME = ?", name == null ? null : new String[]{name});
    }

    private int sdkJobs() {
        // Counts only the pending jobs that SdkHelpers.getPendingSdkJobs picks out, not every job
        // in the scheduler.
        return SdkHelpers.getPendingSdkJobs(jobScheduler).size();
    }

    /**
     * Up to 200 polls 25 ms apart, about 5 s, then one final call, so a condition that turned true
     * during the last sleep still passes.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        return condition.call();
    }

    @Test
    public void serviceAddsRunsAndDeletesRoutines() throws Exception {
        // slow repeats every 86400000 ms and fast every 15000 ms; each is waited for in the table
        // before the next one is added.
        for (Routine routine : new Routine[]{routine("slow", 86400000L, ScheduleEvent.SCREEN_ON),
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
        event.routineList = Arrays.asList("slow", "fast");
        startService(event);
        // After SCREEN_ON, slow must appear among the alarm names and exactly one SDK job must be
        // pending, the one for fast.
        assertTrue(waitFor(() -> SystemRunner.alarmNames(context).contains("slow") && sdkJobs() == 1));

        RoutineServiceParams.ServiceParamsBuilder delete = command("ACTION_DELETE_ROUTINE");
        delete.routineList = Arrays.asList("slow");
        startService(delete);
        // Deleting slow must remove both its row and its alarm, while fast keeps its row.
        assertTrue(waitFor(() -> routines("slow") == 0 && !SystemRunner.alarmNames(context).contains("slow")));
        assertTrue(routines("fast") > 0);

        startService(command("ACTION_DELETE_ALL"));
        // DELETE_ALL must leave the table with no rows at all.
        assertTrue(waitFor(() -> routines(null) == 0));
    }

    @Test
    public void jobServiceCancelsJobsAndAlarmsAndFinishesTheJob() throws Exception {
        startPlan();
        // A fired alarm hands its routine to the routine service as a job.
        SystemRunner.fireAlarm(context, "daily");
        // The fired daily alarm leaves at least one SDK job pending for the cancel below to
        // remove.
        assertTrue(sdkJobs() > 0);

        assertTrue(startJob(command("ACTION_CANCEL_ALL_JOBS")));
        assertEquals(0, sdkJobs());
        // Cancelling jobs must leave the alarms in place; the next command is the one that clears
        // them.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().size() > 0);

        assertTrue(startJob(command("ACTION_CANCEL_ALL_ALARMS")));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void refreshAfterUpdateDropsTheUiRoutineAndResumesCollection() throws Exception {
        startPlan();
        // Row count before the UI routine is added; after the refresh the table must hold the same
        // number.
        long registered = routines(null);
        RoutineServiceParams.ServiceParamsBuilder uiRoutine = command("ACTION_ADD_ROUTINE");
        uiRoutine.routine = routine("ui_update_routine", 86400000L, ScheduleEvent.DEVICE_BOOT);
        startService(uiRoutine);
        assertTrue(waitFor(() -> routines("ui_update_routine") > 0));

        // After an update the config is due again and collection resumes at the stored speed.
        DeviceInfo.getInstance().setRunSpeed(3);
        startService(command("ACTION_REFRESH_SDK_AFTER_UPDATE"));
        // Checked without waiting, so config_download_time must already read 0 when startCommand
        // returns.
        assertEquals(0L, prefs.getLong("config_download_time", -1));
        assertTrue(waitFor(() -> routines("ui_update_routine") == 0 && prefs.getInt("runSpeed", -1) == 2));
        assertEquals(registered, routines(null));
    }

    @Test
    public void aRoutineOnTheDefaultScheduleIsAddedAndTheNextRoutineToo() throws Exception {
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = "on_screen";
        builder.measurement = new EmptyInstruction();
        builder.schedule = new DefaultSchedule();
        // A DefaultSchedule whose only added event is SCREEN_ON, unlike the repeating schedules
        // built by routine.
        builder.schedule.events.add(ScheduleEvent.SCREEN_ON);
        RoutineServiceParams.ServiceParamsBuilder add = command("ACTION_ADD_ROUTINE");
        add.routine = builder.build();
        startService(add);
        RoutineServiceParams.ServiceParamsBuilder next = command("ACTION_ADD_ROUTINE");
        next.routine = routine("next", 86400000L, ScheduleEvent.SCREEN_ON);
        startService(next);

        // Read on a thread of its own: a transaction left open would hold the table for good.
        Future<Boolean> added = Executors.newSingleThreadExecutor().submit(
                () -> waitFor(() -> routines("on_screen") > 0 && routines("next") > 0));
        // The executor thread's wait is bounded at 20 s here, while waitFor itself gives up after
        // about 5 s.
        assertTrue(added.get(20, TimeUnit.SECONDS));
    }
}

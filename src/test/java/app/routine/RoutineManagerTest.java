/*
 * Checks the routine plan that startPlan registers. It covers the routines' repeating alarms and
 * the measurement a fired "cells" alarm stores. It also checks that screen-off and screen-on
 * broadcasts remove and restore the "cells" alarm, and that scheduler threads started by repeated
 * screen-on events end again. setUp closes both send gates so no upload interferes, and resets the
 * screen monitors so this application registers them. Each step runs RoutineManagerJobService jobs
 * until its condition holds or 10 s pass.
 */
package app.routine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.PowerManager;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.schedule.monitors.ScreenOffMonitor;
import app.schedule.monitors.ScreenOnMonitor;

import java.util.Arrays;

/**
 * The plan that the INIT routine job registers, as the engine runs it: the routines' alarms, a
 * fired alarm's routine, and the screen broadcasts that interrupt and restore the "cells" routine
 * and that the "speeds" routine waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutineManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        // Both send gates were checked just now: no upload is due.
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
        // The screen receivers are one per process; this test's application registers them anew.
        ScreenOffMonitor.Holder.INSTANCE.registered = false;
        ScreenOnMonitor.instance = null;
        // The first test expects the cells alarm to repeat every 900000 ms, the value of
        // core_period_standard here.
        SystemRunner.startPlan(context, "{\"content\":{\"config\":{\"background\":{\"core_enabled\":true,"
                + "\"core_delay_standard\":60000,\"core_period_standard\":900000,\"speed_cell_enabled\":true}}}}");
    }

    /**
     * The lookup does not wait and throws at once if no alarm carries the name, unlike
     * SystemRunner.fireAlarm.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String name) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRAS_ROUTINE_NAME"))) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + name);
    }

    @Test
    public void thePlansRoutinesGetTheirAlarmsAndAFiredAlarmRunsItsRoutine() throws Exception {
        // RTC is wall-clock time without waking the device. 86400000 ms is 24 h.
        assertEquals(AlarmManager.RTC, alarm("cells").getType());
        assertEquals(900000L, alarm("cells").getIntervalMs());
        assertEquals(86400000L, alarm("daily").getIntervalMs());

        SystemRunner.fireAlarm(context, "cells");

        // The fired routine counts as run once composite_measurements holds a row named 'cells'.
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class, () -> DatabaseUtils.queryNumEntries(
                MeasurementStore.getInstance().getDatabase(), "composite_measurements", "name = 'cells'") > 0));
    }

    @Test
    public void screenOffInterruptsTheCellsRoutineAndScreenOnRestoresIt() throws Exception {
        // The shadow PowerManager's screen state is set to match each broadcast before it is sent.
        shadowOf(context.getSystemService(PowerManager.class)).turnScreenOn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off must cancel the cells alarm, and screen-on must set it again.
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class,
                () -> !SystemRunner.alarmNames(context).contains("cells")));

        shadowOf(context.getSystemService(PowerManager.class)).turnScreenOn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class,
                () -> SystemRunner.alarmNames(context).contains("cells")));
    }

    /** The threads of scheduled executors, busy or waiting for work. */
    private static long schedulerThreads() {
        // The count covers every live thread in the JVM whose stack has a
        // ScheduledThreadPoolExecutor frame. Unrelated threads are included, so the test compares
        // against a baseline.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().isAlive()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().contains("ScheduledThreadPoolExecutor")))
                .count();
    }

    @Test
    public void theScreenEventsARoutineWaitsForLeaveNoThreadBehind() throws Exception {
        long before = schedulerThreads();
        // Three separate screen-on events, each followed by one pass over the pending routine
        // jobs.
        for (int i = 0; i < 3; i++) {
            context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            SystemRunner.runJobs(context, RoutineManagerJobService.class);
        }
        // Each event's waiting routines are notified 2 s later; then its thread ends.
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class, () -> schedulerThreads() > before));
        // The first wait shows threads were started. Returning to the baseline shows that each one
        // ended.
        assertTrue(SystemRunner.runJobsUntil(context, RoutineManagerJobService.class, () -> schedulerThreads() == before));
    }
}

package app.routine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.raltatia.datacollection.routines.RoutineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.device.sensor.measurement.Measurement;
import app.device.sensor.state.CellScanTask;
import app.device.sensor.state.EmptyInstruction;
import app.helpers.SdkHelpers;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutineManagerTest {

    private RoutineManager manager;
    private AlarmManager alarmManager;
    private JobScheduler jobScheduler;

    @Before
    public void setUp() {
        SdkHelpers.appContext = RuntimeEnvironment.getApplication();
        manager = RoutineManager.Holder.INSTANCE;
        alarmManager = (AlarmManager) SdkHelpers.appContext.getSystemService(Context.ALARM_SERVICE);
        jobScheduler = SdkHelpers.appContext.getSystemService(JobScheduler.class);
        // The manager is one per process: the routines of an earlier test go first.
        manager.onStart();
    }

    private static Routine bootRoutine(String name, long period) {
        return bootRoutine(name, period, new EmptyInstruction());
    }

    private static Routine bootRoutine(String name, long period, Measurement measurement) {
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = name;
        builder.measurement = measurement;
        builder.schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, 1000L, period);
        return builder.build();
    }

    private long rows(String name) {
        return DatabaseUtils.queryNumEntries(manager.routineDatabase.getDatabase(), "routines", "NAME = ?",
                new String[]{name});
    }

    @Test
    public void registeredRoutinesGetAnAlarmOrAJobByPeriod() {
        manager.onRoutineReady(bootRoutine("daily", 86400000L));
        manager.onRoutineReady(bootRoutine("fast", 15000L));
        assertTrue(rows("daily") > 0);
        assertTrue(rows("fast") > 0);

        manager.runRoutinesForEvent(ScheduleEvent.DEVICE_BOOT);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC, alarms.get(0).getType());
        assertEquals(86400000L, alarms.get(0).getIntervalMs());
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("fast", jobs.get(0).getTransientExtras().getString("extras_instruction_name"));
    }

    @Test
    public void deletingARoutineAndCancellingAllStopItsAlarmsAndJobs() {
        manager.onRoutineReady(bootRoutine("daily", 86400000L));
        manager.onRoutineReady(bootRoutine("fast", 15000L));
        manager.runRoutinesForEvent(ScheduleEvent.DEVICE_BOOT);

        manager.onRoutineChanged("daily");
        assertEquals(0, rows("daily"));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(1, jobScheduler.getAllPendingJobs().size());

        // What cancelAll does: cancel the jobs, then the alarms, then delete every routine.
        manager.onStop();
        manager.onFinish();
        manager.onStart();
        assertEquals(0, rows("fast"));
        assertEquals(0, jobScheduler.getAllPendingJobs().size());
    }

    /**
     * The events that the routine service was handed as jobs, oldest first.
     */
    private List<ScheduleEvent> pendingEvents() {
        List<ScheduleEvent> events = new ArrayList<>();
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            Object event = job.getTransientExtras().getSerializable("extras_event");
            if (event != null) {
                events.add((ScheduleEvent) event);
            }
        }
        return events;
    }

    @Test
    public void aFiredAlarmReachesOnEventTriggeredAndRunsTheRoutinesMeasurement() throws Exception {
        manager.onRoutineReady(bootRoutine("scan", 900000L, new CellScanTask()));
        manager.runRoutinesForEvent(ScheduleEvent.DEVICE_BOOT);
        CellScanTask.cellInfoResults = null;

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // PeriodicReceiver handed PERIODIC for "scan" to the routine service as a job; the
        // service runs its extras.
        JobInfo job = jobScheduler.getAllPendingJobs().get(0);
        assertEquals(ScheduleEvent.PERIODIC, job.getTransientExtras().getSerializable("extras_event"));
        Intent intent = new Intent(SdkHelpers.appContext, RoutineService.class).putExtras(job.getTransientExtras());
        Robolectric.buildService(RoutineService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && CellScanTask.cellInfoResults == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(CellScanTask.cellInfoResults != null);
    }

    @Test
    public void monitorBroadcastsBecomeTheirEvents() {
        ScheduleEvent.SCREEN_OFF.startMonitoring();
        ScheduleEvent.POWER_CONNECTED.startMonitoring();

        SdkHelpers.appContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SdkHelpers.appContext.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED)
                .setPackage(SdkHelpers.appContext.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduleEvent> events = pendingEvents();
        assertTrue(events.contains(ScheduleEvent.SCREEN_OFF));
        assertTrue(events.contains(ScheduleEvent.POWER_CONNECTED));

        ScheduleEvent.SCREEN_OFF.stopMonitoring();
        ScheduleEvent.POWER_CONNECTED.stopMonitoring();
        jobScheduler.cancelAll();
        SdkHelpers.appContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pendingEvents().size());
    }
}

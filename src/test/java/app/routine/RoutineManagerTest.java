package app.routine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.device.sensor.state.EmptyInstruction;
import app.helpers.SdkHelpers;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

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
    }

    private static Routine bootRoutine(String name, long period) {
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = name;
        builder.measurement = new EmptyInstruction();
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
}

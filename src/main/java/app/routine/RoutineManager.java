/*
 * Routine rows live in the "routines" table, one row per role a routine plays (its events,
 * schedule, waiting flags, interrupters and resumers), and this manager turns those rows into
 * monitoring and measurement runs. Lifecycle callbacks add, replace or delete rows, cancel jobs
 * and alarms, and clear caches. onEventTriggered first checks the standard and daily upload gates.
 * It then handles time-based runs, base-routine refresh, interruption and restore, waiting flags
 * and event-bound measurements, and ends by starting the event's routines through EventScheduler.
 * Several maps cache query results per event or per name, and clearCaches must run after table
 * changes so that readers re-query. Holder keeps one shared instance.
 */
package app.routine;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import e.c.a.apikey.ApiKeyParser;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.info.DeviceInfo;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.VideoTestInstruction;
import app.device.measure.ListenerProvider;
import app.helpers.SdkHelpers;
import app.filter.EventFilter;
import app.measurement.scheduling.MeasurementRunner;
import app.measurement.scheduling.PayloadUploader;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;
import app.measurement.scheduling.SendTimerTask;
import app.measurement.scheduling.SendingDatabase;
import app.measurement.scheduling.UploadConfig;
import app.measurement.scheduling.TimerCancelTask;
import app.routine.RoutineDatabase.Column;
import app.scheduling.periodic.AlarmDatabase;
import app.schedule.DefaultSchedule;
import app.schedule.EventSchedule;
import app.schedule.EventScheduler;
import app.schedule.Instruction;
import app.schedule.PeriodicInstruction;
import app.schedule.RepeatingEventSchedule;
import app.schedule.Schedule;
import app.schedule.SimpleEventSchedule;
import app.sdk.config.VideoTestConfig;
import app.telemetry.AppUtils;
import app.telemetry.LocationPrefs;
import app.telephony.monitor.Monitor;
import app.threading.PerformTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Manages execution of {@link Instruction}s.
 */
public class RoutineManager implements RoutineListener {

    /**
     * Per event, the instructions runRoutinesForEvent starts monitoring; filled from the table on
     * first use, and cleared whole by onDeleteRoutine and clearCaches.
     */
    public final Map<EventScheduler.ScheduleEvent, List<Instruction>> routinesByEvent = new HashMap<>();
    /**
     * Per routine name, the events of its rows with IS_WAITING >= 0, i.e. the events that must be
     * available before runTimeBasedMeasurement runs it.
     */
    public final Map<String, List<EventScheduler.ScheduleEvent>> eventsToWaitFor = new HashMap<>();
    /**
     * Per event, whether any interrupter or resume row (INTERRUPTER 1 or 0) exists for it,
     * computed once in onEventTriggered.
     */
    public final Map<EventScheduler.ScheduleEvent, Boolean> eventHasInterrupters = new HashMap<>();
    /**
     * Per event, the non-interrupted measurements bound directly to that event, run on each
     * non-time-based trigger.
     */
    public final Map<EventScheduler.ScheduleEvent, List<AnalyticsEvent>> measurementsByEvent = new HashMap<>();
    /**
     * Per routine name, the measurements run by time-based events; the video routine names are
     * re-read every time instead.
     */
    public final Map<String, List<AnalyticsEvent>> measurementsCache = new HashMap<>();
    /**
     * Per event, whether any of its rows has a non-empty waiting flag, so the waiting query is
     * only repeated after clearCaches.
     */
    public final Map<EventScheduler.ScheduleEvent, Boolean> possiblyWaitingFor = new HashMap<>();
    /**
     * Per routine name, whether the alarms table lists it; runMeasurement fills it, and
     * clearCaches leaves it as is.
     */
    public final Map<String, Boolean> alarmRoutines = new HashMap<>();
    /**
     * Per routine name, the time in ms of the last run allowed by the duplicate check in
     * runInstruction; a concurrent map because runs may come from several threads.
     */
    public final Map<String, Long> lastRunTimes = new ConcurrentHashMap<>();
    public RoutineDatabase routineDatabase = RoutineDatabase.getInstance();
    public AlarmDatabase alarmsStore = AlarmDatabase.getInstance();
    /**
     * Starts and stops monitoring for the Instruction objects built from table rows.
     */
    public EventScheduler eventScheduler = new EventScheduler();
    /**
     * Source of remoteConfig, whose background JSON supplies the duplicate-check method and
     * threshold.
     */
    public final ConfigSelector config;

    public RoutineManager(EventNotifier listener) {
        // Captures the shared ConfigSelector instance once; later reads go through
        // config.remoteConfig, so a replaced remoteConfig is still seen.
        this.config = ConfigSelector.InstanceHolder.instance;
    }

    /**
     * Each name is handled as a deleted routine: its instructions are stopped and its rows
     * deleted.
     */
    @Override
    public void onDeleteRoutines(List<String> routineList) {
        // Names are handled one at a time, each call re-reading that routine's rows before
        // deleting them.
        for (String next : routineList) {
            onDeleteRoutine(next);
        }
    }

    @Override
    public void onCollectionStateChanged(int collectionState) {
        // Only the CollectionScheduler singleton records the new state; no rows or caches change
        // here.
        CollectionScheduler.SingletonHolder.instance.setCollectionState(collectionState);
    }

    /**
     * Order matters: monitors are stopped while rows still exist, then the table is emptied, then
     * the caches that mirror it are dropped, and last the alarm rows are pruned against the
     * now-empty table.
     */
    @Override
    public void onDeleteAll() {

        // Clear out the database and caches
        List<AnalyticsEvent> measurementList = routineDatabase.queryListenerMeasurements("");
        // Listener measurements are found by a query on the routines table, so this loop must run
        // before the delete below.
        for (AnalyticsEvent analyticsEvent : measurementList) {
            // Every listener measurement's measurement must be a ListenerProvider, or the cast
            // throws.
            for (Monitor monitor : ((ListenerProvider) analyticsEvent.measurement).getRequiredListeners()) {
                monitor.stop();
            }
        }
        SQLiteDatabase db = routineDatabase.getDatabase();
        try {
            // A failing delete or vacuum is swallowed, so the caches and alarms are still cleared.
            db.execSQL("delete from routines");
        } catch (Exception e) {
        }
        try {
            // Vacuum rebuilds the database file after the mass delete.
            db.execSQL("vacuum;");
        } catch (Exception e) {
        }
        clearCaches();

        // Called for the periodic and the one-shot event, the pruning keeps only alarm rows whose
        // names still belong to a routine with that event in the emptied table.
        deleteStaleAlarms(EventScheduler.ScheduleEvent.PERIODIC.name());
        deleteStaleAlarms(EventScheduler.ScheduleEvent.ONE_SHOT.name());
    }

    /**
     * Every triggered event, EMPTY included, first passes through the standard and daily upload
     * checks, so any event can start an upload before the event-specific work.
     */
    @Override
    public void onEventTriggered(EventScheduler.ScheduleEvent event, String routineName) {
        // Standard sending
        RemoteConfig remoteConfig = ConfigSelector.InstanceHolder.instance.remoteConfig;
        // The gate singleton receives the current remote config before isDue reads it, and the
        // lock on it keeps two concurrent events from both deciding an upload is due.
        ScheduleGate sendGate = ScheduleGate.Holder.instance;
        sendGate.config = remoteConfig;
        boolean sendDue = false;
        synchronized (sendGate) {
            if (!AppUtils.isCollectionOff()) {
                // Zero means not yet loaded in this process, so the stored time is read from the
                // sending database only once.
                if (ScheduleGate.lastCheckTime == 0L) {
                    ScheduleGate.lastCheckTime = SendingDatabase.getInstance().getMaxTimeForSchedule(UploadConfig.SendType.STANDARD);
                }
                // The block runs only when 3600000 ms have passed since lastCheckTime; with
                // lastCheckTime at t, an event at t + 30 min skips the whole check.
                if (System.currentTimeMillis() >= ScheduleGate.lastCheckTime + 3600000L) {
                    if (ScheduleGate.lastSendTime == 0L) {
                        ScheduleGate.lastSendTime = SendingDatabase.getInstance().getMaxSuccessTimeForSchedule(UploadConfig.SendType.STANDARD);
                    }
                    long lastSend = ScheduleGate.lastSendTime;
                    // With no recorded success the install time stands in as the last send, so the
                    // minimum delay is counted from install.
                    if (lastSend == 0L) {
                        ScheduleGate.lastSendTime = AppUtils.getFirstInstallTime(SdkHelpers.appContext);
                    } else if (lastSend > System.currentTimeMillis()) {
                        SendingDatabase.getInstance().updateTimeForSchedule(UploadConfig.SendType.STANDARD);
                    }
                    long lastSendTime = ScheduleGate.lastSendTime;
                    JSONObject minDelayConfig = ((RemoteConfig) sendGate.config).backgroundConfig.json;
                    // Defaults of 43200000 ms (12 h) and 259200000 ms (72 h) apply when the JSON
                    // lacks the key or holds a value that is not a long.
                    long minDelay = 43200000L;
                    try {
                        minDelay = minDelayConfig.getLong("core_min_sending_delay_ms");
                    } catch (Exception e) {
                    }
                    JSONObject maxDelayConfig = ((RemoteConfig) sendGate.config).backgroundConfig.json;
                    long maxDelay = 259200000L;
                    try {
                        maxDelay = maxDelayConfig.getLong("core_max_sending_delay_ms");
                    } catch (Exception e) {
                    }
                    // When due, lastSendTime is set to now under the lock so later events see it,
                    // and a timer task gets the gate 10 s later.
                    sendDue = sendGate.isDue(lastSendTime, minDelay, maxDelay);
                    if (sendDue) {
                        ScheduleGate.lastSendTime = System.currentTimeMillis();
                        Timer timer = new Timer();
                        timer.schedule(new SendTimerTask(sendGate, timer), 10000L);
                    }
                }
            }
        }
        // The upload starts outside the lock and is skipped while MeasurementRunner reports a run
        // in progress.
        if (sendDue && !MeasurementRunner.RunState.running) {
            MeasurementRunner.uploadAllMeasurements();
        }

        // Daily sending
        SendingDatabase sendingDatabase = SendingDatabase.getInstance();
        boolean dailySendDue = false;
        // The daily check locks on the RandomOffsetScheduler class, independent of the standard
        // gate's lock.
        synchronized (RandomOffsetScheduler.class) {
            if (!AppUtils.isCollectionOff()) {
                if (RandomOffsetScheduler.lastCheckTime == 0L) {
                    RandomOffsetScheduler.lastCheckTime = sendingDatabase.getMaxTimeForSchedule(UploadConfig.SendType.DAILY);
                }
                if (System.currentTimeMillis() >= RandomOffsetScheduler.lastCheckTime + 3600000L) {
                    if (RandomOffsetScheduler.lastSendTime == 0L) {
                        RandomOffsetScheduler.lastSendTime = sendingDatabase.getMaxSuccessTimeForSchedule(UploadConfig.SendType.DAILY);
                    }
                    long lastDailySend = RandomOffsetScheduler.lastSendTime;
                    if (lastDailySend == 0L) {
                        // With no recorded daily success the last send is taken as install time
                        // minus 172800000 ms (two days), so the first daily send comes due soon
                        // after install.
                        RandomOffsetScheduler.lastSendTime = AppUtils.getFirstInstallTime(SdkHelpers.appContext) - 172800000L;
                    } else if (lastDailySend > System.currentTimeMillis()) {
                        sendingDatabase.updateTimeForSchedule(UploadConfig.SendType.DAILY);
                    }
                    // The random offset is used unless the config flag is set to false, in which
                    // case it is zero.
                    int offset = remoteConfig.backgroundConfig.getBooleanOr("daily_sending_offset_enabled", true) ? RandomOffsetScheduler.getRandomOffset() : 0;
                    long lastSendTime = RandomOffsetScheduler.lastSendTime;
                    // The delay is the span from the last send to the start of the following day
                    // as given by nextDayStart with the offset.
                    long delay = RandomOffsetScheduler.nextDayStart(lastSendTime, offset) - lastSendTime;
                    JSONObject dailyConfig = remoteConfig.backgroundConfig.json;
                    int sendingMethod = 1;
                    try {
                        sendingMethod = dailyConfig.getInt("daily_sending_method");
                    } catch (Exception e) {
                    }
                    // Method 2 uses the delay as both minimum and maximum. The default uses a
                    // maximum of delay + 86400000 - 28800000, i.e. delay plus 16 h, so a 10 h
                    // delay gives a window of 10 h to 26 h.
                    if (sendingMethod == 2) {
                        ScheduleGate dailyGate = ScheduleGate.Holder.instance;
                        dailyGate.config = remoteConfig;
                        dailySendDue = dailyGate.isDue(RandomOffsetScheduler.lastSendTime, delay, delay);
                    } else {
                        ScheduleGate dailyGate = ScheduleGate.Holder.instance;
                        dailyGate.config = remoteConfig;
                        dailySendDue = dailyGate.isDue(RandomOffsetScheduler.lastSendTime, delay, 86400000L + delay - 28800000L);
                    }
                    // As for standard sending, the time is set to now under the lock and a timer
                    // task runs 10 s later.
                    if (dailySendDue) {
                        RandomOffsetScheduler.lastSendTime = System.currentTimeMillis();
                        Timer timer = new Timer();
                        timer.schedule(new TimerCancelTask(timer), 10000L);
                    }
                }
            }
        }
        // The daily upload runs on a new thread with loaded credentials and a DAILY record, and it
        // does not check MeasurementRunner's running flag.
        if (dailySendDue) {
            UploadConfig uploadConfig = new UploadConfig(ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE), remoteConfig);
            SendingDatabase.SendingRecord request = new SendingDatabase.SendingRecord();
            request.schedule = UploadConfig.SendType.DAILY;
            new Thread(new PayloadUploader(uploadConfig, request)).start();
        }

        // EMPTY only drives the upload checks above.
        if (event == EventScheduler.ScheduleEvent.EMPTY) {
            return;
        }

        // A time-based event carries a routine name, and that routine's measurements run before
        // the general handling below.
        if (event.isTimeBased()) {
            runTimeBasedMeasurement(event, routineName);
        }

        // Refresh, first pass: for each event with interrupter rows that EventScheduler reports a
        // related measurement for, interruption is re-evaluated. Then every manifest-receiver
        // event is stopped and only events with waiting rows are started again, so monitoring
        // matches the stored waiting flags.
        if (event == EventScheduler.ScheduleEvent.REFRESH_BASE_ROUTINES) {
            List<String> ready = new ArrayList<>();
            SQLiteDatabase readyDb = routineDatabase.getDatabase();
            Cursor readyCursor = readyDb.rawQuery("select " + Column.EVENT + " from " + "routines" + " where " + Column.INTERRUPTER + " is not null  and " + Column.INTERRUPTER + " = 1  group by 1 ;", null);
            if (readyCursor.moveToFirst()) {
                do {
                    ready.add(readyCursor.getString(0));
                } while (readyCursor.moveToNext());
            }
            readyCursor.close();
            for (String next : ready) {
                if (eventScheduler.hasMeasurementRelatedToEventName(next)) {
                    routineDatabase.interruptRoutines(next);
                }
            }
            for (EventScheduler.ScheduleEvent evt : EventScheduler.ScheduleEvent.getEventsWithManifestReceivers()) {
                evt.stopMonitoring();
            }

            List<EventScheduler.ScheduleEvent> eventsCurrentlyWaiting = new ArrayList<>();
            SQLiteDatabase waitingDb = routineDatabase.getDatabase();
            Cursor waitingCursor = waitingDb.rawQuery("select " + Column.EVENT + " from " + "routines" + " where " + Column.IS_WAITING + "=1", null);
            if (waitingCursor.moveToFirst()) {
                do {
                    // valueOf throws IllegalArgumentException if a stored event name is not a
                    // ScheduleEvent constant.
                    eventsCurrentlyWaiting.add(EventScheduler.ScheduleEvent.valueOf(waitingCursor.getString(0)));
                } while (waitingCursor.moveToNext());
            }
            waitingCursor.close();

            for (EventScheduler.ScheduleEvent evt : eventsCurrentlyWaiting) {
                evt.startMonitoring();
            }
        }

        //Keep valued cached
        Boolean hasInterrupters = eventHasInterrupters.get(event);
        // Interrupter rows store TRUE or FALSE, which SQLite keeps as 1 or 0, so max() returns "1"
        // or "0" when the event has any interrupter or resume row and null otherwise.
        if (hasInterrupters == null) {
            String maxInterrupter = DatabaseUtils.stringForQuery(routineDatabase.getDatabase(), "select max(interrupter) from routines where event ='" + event + "'",
                    null);
            hasInterrupters = maxInterrupter != null && (maxInterrupter.equals("1") || maxInterrupter.equals("0"));
            eventHasInterrupters.put(event, hasInterrupters);
        }

        if (hasInterrupters) {
            // interruptRoutines updates the interrupted state for this event and reports whether
            // rows became interrupted, restored, or both.
            RoutineDatabase.RoutineResult operationResult = routineDatabase.interruptRoutines(event.name());
            boolean interrupted = operationResult.interrupted;
            boolean restored = operationResult.restored;
            if (interrupted) {

                // Listener monitors are stopped for measurements whose rows are all interrupted.
                startStopContinuousMonitors(routineDatabase, RoutineDatabase.InterruptState.INTERRUPTED);
                SQLiteDatabase database = routineDatabase.getDatabase();
                // Non-periodic schedules whose rows are all interrupted (min INTERRUPTED = 1)
                // become plain instructions. Periodic rows are rebuilt with delay and period so
                // that stopMonitoring receives matching instructions.
                List<Instruction> cancelledAutoInstructions = new ArrayList<>();

                // interrupted measurements that don't have PeriodicInstructions
                final Cursor cancelled = database.rawQuery("select " + Column.SCHEDULE + " from " + "routines" + " where " + Column.SCHEDULE + " is not null" + " " + " and " + Column.SCHEDULE + " <>'" + EventScheduler.ScheduleEvent.PERIODIC.name() + "' group by " + Column.SCHEDULE + " having min(" + Column.INTERRUPTED + ") = 1 ;", null);
                if (cancelled.moveToFirst()) {
                    do {
                        final String next = cancelled.getString(0);
                        cancelledAutoInstructions.add(new Instruction(next));
                    } while (cancelled.moveToNext());
                }
                cancelled.close();

                // interrupted measurements that do have PeriodicInstruction
                String query = "select " + Column.NAME + ", " + Column.PDC_DELAY + ", " + Column.PDC_PERIOD + "  from " + "routines" + " where " + Column.SCHEDULE + " is not null" + " " + " and " + Column.SCHEDULE + " ='" + EventScheduler.ScheduleEvent.PERIODIC.name() + "' and " + Column.INTERRUPTED + " = 1 ;";
                Cursor cancelledPeriodic = database.rawQuery(query, null);
                if (cancelledPeriodic.moveToFirst()) {
                    do {
                        final String next = cancelledPeriodic.getString(0);
                        cancelledAutoInstructions.add(new PeriodicInstruction(next, cancelledPeriodic.getLong(1), cancelledPeriodic.getLong(2)));
                    } while (cancelledPeriodic.moveToNext());
                }
                cancelledPeriodic.close();

                // Stop the instructions
                for (Instruction instruction : cancelledAutoInstructions) {
                    // Interrupted instructions stop being monitored before the resume events are
                    // started.
                    eventScheduler.stopMonitoring(instruction);
                }

                // Restart the instructions of uninterrupter events
                final List<Instruction> resumeInstructions = new ArrayList<>();
                SQLiteDatabase resumeDb = routineDatabase.getDatabase();
                // Events of resume rows (INTERRUPTER = 0) are monitored so the event that ends an
                // interruption can be seen.
                Cursor resumeCursor = resumeDb.rawQuery("select " + Column.EVENT + " from " + "routines" + " where " + Column.INTERRUPTER + " = 0  group by 1 ;", null);
                if (resumeCursor.moveToFirst()) {
                    do {
                        resumeInstructions.add(new Instruction(resumeCursor.getString(0)));
                    } while (resumeCursor.moveToNext());
                }
                resumeCursor.close();
                for (Instruction instruction : resumeInstructions) {
                    eventScheduler.startMonitoring(instruction);
                }
            }
            if (restored) {
                // On restore, listener monitors start again for measurements with no interrupted
                // row.
                startStopContinuousMonitors(routineDatabase, RoutineDatabase.InterruptState.NOT_INTERRUPTED);
            }
        }
        // Refresh, second pass: each event with delayed schedule rows and a related measurement is
        // re-evaluated for interruption and has its routines started.
        if (event == EventScheduler.ScheduleEvent.REFRESH_BASE_ROUTINES) {
            List<String> ready = new ArrayList<>();
            SQLiteDatabase readyDb = routineDatabase.getDatabase();
            Cursor readyCursor = readyDb.rawQuery("select " + Column.EVENT + " from " + "routines" + " where " + Column.PDC_DELAY + " is not null  group by 1 ;", null);
            if (readyCursor.moveToFirst()) {
                do {
                    ready.add(readyCursor.getString(0));
                } while (readyCursor.moveToNext());
            }
            readyCursor.close();
            for (String next : ready) {
                if (eventScheduler.hasMeasurementRelatedToEventName(next)) {
                    routineDatabase.interruptRoutines(next);
                    // valueOf throws if the stored event name is not a ScheduleEvent constant.
                    final EventScheduler.ScheduleEvent scheduleEvent = EventScheduler.ScheduleEvent.valueOf(next);
                    runRoutinesForEvent(scheduleEvent);
                }
            }

            // Catch-up for boot-scheduled routines with a period of at least 60000 ms that are not
            // waiting: those overdue by half a period or more are run now.
            RoutineDatabase database = RoutineDatabase.getInstance();
            List<AnalyticsEvent> overdueMeasurements = new ArrayList<>();
            SQLiteDatabase overdueDb = database.getDatabase();
            // The join adds per-name aggregates to each row, so the measurement and save flag
            // stored on any row of the routine are available alongside the boot row's timing
            // columns.
            String overdueQuery = "select aaa." + Column.NAME.name() + ", " + Column.PDC_DELAY.name() + ", " + Column.PDC_PERIOD.name() + ", "
                    + Column.LAST_RUN.name() + ", " + "periodic_measurement" + ", "
                    + "should_save" + " from " + "routines" + " aaa  inner join    (select "
                    + Column.NAME.name() + "    , max("
                    + Column.IS_WAITING.name() + ") as " + "waiting" + "    , max("
                    + Column.MEASUREMENT.name() + ") as " + "periodic_measurement" + "    , max("
                    + Column.SAVE.name() + ") as " + "should_save" + "     from "
                    + "routines" + " group by 1) bbb  on bbb." + Column.NAME.name() + " = aaa." + Column.NAME.name()
                    + "  where " + Column.EVENT + "= '" + EventScheduler.ScheduleEvent.DEVICE_BOOT + "' AND " + Column.PDC_PERIOD + " >= " + 60000
                    + " AND " + "waiting" + " != 1;";
            Cursor overdueCursor = overdueDb.rawQuery(overdueQuery, null);
            if (overdueCursor.moveToFirst()) {
                do {
                    long lastRun = overdueCursor.getLong(overdueCursor.getColumnIndex(Column.LAST_RUN.name()));
                    long period = overdueCursor.getLong(overdueCursor.getColumnIndex(Column.PDC_PERIOD.name()));
                    long delay = overdueCursor.getLong(overdueCursor.getColumnIndex(Column.PDC_DELAY.name()));
                    String measurementName = overdueCursor.getString(overdueCursor.getColumnIndex("periodic_measurement"));
                    String name = overdueCursor.getString(overdueCursor.getColumnIndex(Column.NAME.name()));
                    boolean save = overdueCursor.getInt(overdueCursor.getColumnIndex("should_save")) == 1;
                    MeasurementType measurementType = database.parseMeasurement(measurementName);
                    long now = System.currentTimeMillis();
                    long firstSeen = 0L;
                    boolean overdue;
                    // A routine that has never run is measured against the creation time held in
                    // the first 13 characters of the device id time.
                    if (lastRun == 0L) {
                        // Never run: the first 13 characters of the creation-time id hold its creation time
                        String deviceId = DeviceInfo.getInstance().getDeviceIdTime();
                        // If the id is shorter or not numeric, firstSeen stays 0 and the routine
                        // counts as overdue as soon as 1.5 times the delay is below the current
                        // epoch time.
                        if (deviceId.length() >= 13) {
                            try {
                                firstSeen = Long.parseLong(deviceId.substring(0, 13));
                            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                            }
                        }
                        // For example, a delay of 3600000 ms makes it overdue once more than
                        // 5400000 ms have passed since firstSeen.
                        overdue = now - firstSeen > delay * 1.5F;
                    } else {
                        // For example, with a period of 900000 ms and a last run 30 min ago,
                        // 1800000 > 1350000, so it is overdue.
                        overdue = now - lastRun > period * 1.5F;
                    }
                    // Rows whose measurement string does not parse are not run.
                    if (overdue && measurementType != null) {
                        overdueMeasurements.add(new AnalyticsEvent(name, measurementType, save));
                    }
                } while (overdueCursor.moveToNext());
            }
            overdueCursor.close();
            for (AnalyticsEvent overdueMeasurement : overdueMeasurements) {
                String name = overdueMeasurement.name;
                // Each overdue routine runs by name as a PERIODIC time-based measurement, so the
                // duplicate and waiting checks still apply.
                runTimeBasedMeasurement(EventScheduler.ScheduleEvent.PERIODIC, name);
            }
        }

        // Only events that are not time-based clear waiting flags and run the measurements bound
        // to the event.
        if (!event.isTimeBased()) {
            //Keep valued cached
            // True when any row for this event has a non-empty IS_WAITING. The value is cached per
            // event until clearCaches.
            Boolean isWaiting = possiblyWaitingFor.get(event);
            if (isWaiting == null) {
                SQLiteDatabase waitingDb = routineDatabase.getDatabase();
                // Both NULL and empty waiting values count as not waiting.
                isWaiting = DatabaseUtils.longForQuery(waitingDb, "select count(*)>0 from routines where " + Column.IS_WAITING + " is not null AND " + Column.IS_WAITING
                        + "<>'' AND " + Column.EVENT + "='" + event + "'", null) == 1L;
                possiblyWaitingFor.put(event, isWaiting);
            }

            if (isWaiting) {
                List<String> listeningFor = new ArrayList<>();
                // For PERIODIC no names are collected, so the notifier receives an empty list.
                if (event != EventScheduler.ScheduleEvent.PERIODIC) {
                    SQLiteDatabase listeningDb = routineDatabase.getDatabase();
                    Cursor listeningCursor = listeningDb.rawQuery("select " + Column.NAME + " from " + "routines" + " where " + Column.EVENT + " = '" + event + "' and "
                            + Column.IS_WAITING + " = 1  group by 1;", null);
                    if (listeningCursor.moveToFirst()) {
                        do {
                            listeningFor.add(listeningCursor.getString(0));
                        } while (listeningCursor.moveToNext());
                    }
                    listeningCursor.close();
                }
                // Waiting flags are cleared here, before the notifier runs 2 s later on a new
                // single-thread executor, which ends once it has run it.
                for (String name : listeningFor) {
                    routineDatabase.setRoutineWaitingState(name, event, false);
                }
                // The notifier gets this manager, the names whose flags were just cleared, and the
                // event.
                EventNotifier notifier = new EventNotifier(this, listeningFor, event);
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(notifier, 2, TimeUnit.SECONDS);
                scheduler.shutdown();
            }

            //Keep valued cached
            List<AnalyticsEvent> analyticsEvents = measurementsByEvent.get(event);
            // Interrupted rows are excluded, and the result stays cached until clearCaches, so a
            // later interruption only takes effect after the caches are cleared.
            if (analyticsEvents == null) {
                List<AnalyticsEvent> eventInstructions = new ArrayList<>();
                SQLiteDatabase instructionsDb = routineDatabase.getDatabase();
                Cursor instructionsCursor = instructionsDb.rawQuery("select " + Column.NAME + ", " + Column.MEASUREMENT + ", " + Column.SAVE + " from " + "routines" + " where "
                        + Column.EVENT + " = '" + event + "' and " + Column.MEASUREMENT + " is not null  and ("
                        + Column.INTERRUPTED + " <> 1 or " + Column.INTERRUPTED + " is null );", null);
                if (instructionsCursor.moveToFirst()) {
                    do {
                        // A measurement string that parseMeasurement cannot map yields null, and
                        // that row is left out.
                        MeasurementType measurementType = routineDatabase.parseMeasurement(instructionsCursor.getString(instructionsCursor.getColumnIndex(Column.MEASUREMENT.getName())));
                        if (measurementType != null) {
                            eventInstructions.add(new AnalyticsEvent(instructionsCursor.getString(instructionsCursor.getColumnIndex(Column.NAME.getName())), measurementType,
                                    instructionsCursor.getInt(instructionsCursor.getColumnIndex(Column.SAVE.getName())) == 1));
                        }
                    } while (instructionsCursor.moveToNext());
                }
                instructionsCursor.close();
                measurementsByEvent.put(event, eventInstructions);
                analyticsEvents = eventInstructions;
            }

            // The defaults are method 1 and a threshold of 3600000 ms when the config lacks the
            // keys or they have the wrong type.
            JSONObject checkConfig = config.remoteConfig.backgroundConfig.json;
            int durationCheckMethod = 1;
            try {
                durationCheckMethod = checkConfig.getInt("duplicate_check_method");
            } catch (Exception e) {
            }
            JSONObject thresholdConfig = config.remoteConfig.backgroundConfig.json;
            long durationThreshold = 3600000L;
            try {
                durationThreshold = thresholdConfig.getLong("duplicate_threshold_ms");
            } catch (Exception e) {
            }
            for (AnalyticsEvent nextInstruction : analyticsEvents) {
                // lastCheckTime is reset to -1 before every run of a cached instruction.
                nextInstruction.lastCheckTime = -1L;
                runInstruction(nextInstruction, durationCheckMethod, durationThreshold);
            }
        }

        // Every event that gets this far, time-based or not, ends by starting monitoring for its
        // routines.
        runRoutinesForEvent(event);
    }

    @Override
    public void onDeleteRoutine(String routineName) {
        // The instructions are read from the rows before the delete, because after it there would
        // be nothing left to stop.
        final List<Instruction> instructions = routineDatabase.getRoutinesByName(routineName);
        for (Instruction instruction : instructions) {
            eventScheduler.stopMonitoring(instruction);
        }
        SQLiteDatabase db = routineDatabase.getDatabase();
        String sql = "delete from routines where " + Column.NAME + "=?";
        try {
            // A failing delete is swallowed, and the caches are still updated below.
            db.execSQL(sql, new Object[]{String.valueOf(routineName)});
        } catch (Exception e) {
        }
        // Only this name's measurement cache is dropped; routinesByEvent is cleared whole because
        // any event may list the routine, while the other per-event caches are kept.
        measurementsCache.remove(routineName);
        routinesByEvent.clear();
    }

    @Override
    @SuppressLint("NewApi")
    public void onCancelAllJobs() {
        // Below Android O nothing is cancelled; otherwise only the jobs that getPendingSdkJobs
        // returns are cancelled, by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = SdkHelpers.appContext.getSystemService(JobScheduler.class);
            List<JobInfo> pendingJobs = SdkHelpers.getPendingSdkJobs(scheduler);
            for (JobInfo next : pendingJobs) {
                scheduler.cancel(next.getId());
            }
        }
    }

    /**
     * An existing name with an EventSchedule is updated in place, and only a
     * RepeatingEventSchedule changes rows. Any other case deletes and re-inserts all of the
     * routine's rows in one transaction. Both paths end with clearCaches.
     */
    @Override
    public void onAddRoutine(Routine routine) {
        RoutineDatabase database = this.routineDatabase;
        SQLiteDatabase db = database.getDatabase();
        SQLiteStatement countStatement = db.compileStatement("select count(*)  from routines where " + Column.NAME.name() + " = ?;");
        countStatement.bindString(1, String.valueOf(routine.name));
        // The count covers all rows for the name, whatever their role.
        long count = countStatement.simpleQueryForLong();
        countStatement.close();
        Schedule schedule;
        if (count > 0L && (schedule = routine.schedule) instanceof EventSchedule) {
            if (schedule instanceof RepeatingEventSchedule) {
                RepeatingEventSchedule repeatingSchedule = (RepeatingEventSchedule) schedule;
                // Only rows with a non-null IS_WAITING of 0 or more are deleted, so schedule and
                // interrupter rows stay.
                String deleteWaiting = "delete from routines where " + Column.NAME + " = ? AND " + Column.IS_WAITING + " >= 0 ";
                SQLiteDatabase deleteDb = database.getDatabase();
                try {
                    deleteDb.execSQL(deleteWaiting, new Object[]{String.valueOf(routine.name)});
                } catch (Exception e) {
                }
                ContentValues values = new ContentValues();
                values.put(Column.PDC_DELAY.name(), Long.valueOf(repeatingSchedule.delay));
                values.put(Column.PDC_PERIOD.name(), Long.valueOf(repeatingSchedule.interval));
                // Only rows with a positive period get the new delay and interval, so rows without
                // a period keep theirs.
                database.getDatabase().update("routines", values, Column.NAME.name() + "=? AND " + Column.PDC_PERIOD + ">0",
                        new String[]{String.valueOf(routine.name)});
                // The waiting rows are rebuilt from the schedule's current events, using the
                // routine's base values.
                database.insertEventsToWaitFor(repeatingSchedule.eventsToWaitFor, database.toContentValues(routine));
            }
        } else {
            SQLiteDatabase transactionDb = database.getDatabase();
            // The delete and all inserts commit together; if an insert throws,
            // setTransactionSuccessful is not reached and endTransaction rolls everything back.
            transactionDb.beginTransaction();
            try {
                SQLiteDatabase deleteDb = database.getDatabase();
                String deleteRoutine = "delete from routines where " + Column.NAME + " = ?;";
                try {
                    deleteDb.execSQL(deleteRoutine, new Object[]{String.valueOf(routine.name)});
                } catch (Exception e) {
                }
                ContentValues values = database.toContentValues(routine);
                Schedule routineSchedule = routine.schedule;
                // A default schedule runs the measurement on each of its events.
                if (routineSchedule instanceof DefaultSchedule) {
                    for (EventScheduler.ScheduleEvent event : routineSchedule.events) {
                        database.insertRoutine(routine, values, event.name());
                    }
                }
                // An event schedule adds one row with its event, delay and schedule type, then its
                // waiting rows and the row keyed by the schedule name.
                if (routineSchedule instanceof EventSchedule) {
                    EventSchedule eventSchedule = (EventSchedule) routineSchedule;
                    ContentValues scheduleValues = new ContentValues(values);
                    scheduleValues.put(Column.EVENT.name(), eventSchedule.event.name());
                    scheduleValues.put(Column.PDC_DELAY.name(), Long.valueOf(eventSchedule.delay));
                    boolean oneShot = eventSchedule instanceof SimpleEventSchedule;
                    // SimpleEventSchedule maps to ONE_SHOT; every other EventSchedule is cast to
                    // RepeatingEventSchedule, so it must be one.
                    String scheduleName = (oneShot ? EventScheduler.ScheduleEvent.ONE_SHOT : EventScheduler.ScheduleEvent.PERIODIC).name();
                    scheduleValues.put(Column.SCHEDULE.name(), scheduleName);
                    if (!oneShot) {
                        scheduleValues.put(Column.PDC_PERIOD.name(), Long.valueOf(((RepeatingEventSchedule) eventSchedule).interval));
                    }
                    database.getDatabase().insert("routines", null, scheduleValues);
                    database.insertEventsToWaitFor(eventSchedule.eventsToWaitFor, values);
                    database.insertRoutine(routine, values, scheduleName);
                }
                // Each interrupter adds an interrupter row for its action and a refresh row. Each
                // complement event adds a resume-schedule row, a resume row (INTERRUPTER false)
                // and a refresh row, so one interrupter with two complements writes 2 + 2 × 3 = 8
                // rows.
                for (EventFilter interrupter : routine.interrupters) {
                    SQLiteDatabase insertDb = database.getDatabase();
                    ContentValues interrupterValues = new ContentValues(values);
                    interrupterValues.put(Column.EVENT.name(), interrupter.action.name());
                    interrupterValues.put(Column.INTERRUPTER.name(), Boolean.TRUE);
                    insertDb.insert("routines", null, interrupterValues);
                    ContentValues refreshValues = new ContentValues(values);
                    refreshValues.put(Column.EVENT.name(), EventScheduler.ScheduleEvent.REFRESH_BASE_ROUTINES.name());
                    refreshValues.put(Column.SCHEDULE.name(), interrupter.action.name());
                    insertDb.insert("routines", null, refreshValues);
                    for (EventScheduler.ScheduleEvent resumeEvent : interrupter.complements) {
                        ContentValues resumeScheduleValues = new ContentValues(values);
                        resumeScheduleValues.put(Column.EVENT.name(), resumeEvent.name());
                        resumeScheduleValues.put(Column.SCHEDULE.name(), interrupter.action.name());
                        insertDb.insert("routines", null, resumeScheduleValues);
                        ContentValues uninterrupterValues = new ContentValues(values);
                        uninterrupterValues.put(Column.EVENT.name(), resumeEvent.name());
                        uninterrupterValues.put(Column.INTERRUPTER.name(), Boolean.FALSE);
                        insertDb.insert("routines", null, uninterrupterValues);
                        ContentValues resumeRefreshValues = new ContentValues(values);
                        resumeRefreshValues.put(Column.EVENT.name(), EventScheduler.ScheduleEvent.REFRESH_BASE_ROUTINES.name());
                        resumeRefreshValues.put(Column.SCHEDULE.name(), resumeEvent.name());
                        insertDb.insert("routines", null, resumeRefreshValues);
                    }
                }
                transactionDb.setTransactionSuccessful();
            } finally {
                transactionDb.endTransaction();
            }
        }
        // Every path ends with clearCaches, so the next event re-reads the changed rows.
        clearCaches();
    }

    /**
     * Cancels the one-shot and the periodic alarm of every name listed in the alarms table.
     * Finally it cancels and forgets the in-process timers.
     */
    @Override
    public void onCancelAllAlarms() {
        PeriodicReceiver periodicReceiver = PeriodicReceiver.SingletonHolder.instance;
        AlarmDatabase alarmDatabase = AlarmDatabase.getInstance();
        // The names are collected and the cursor is closed before any alarm is cancelled.
        Cursor cursor = AlarmDatabase.database.rawQuery("select " + AlarmDatabase.AlarmField.NAME.name() + " from " + "alarms", null);
        ArrayList<String> alarmNames = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                alarmNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (String name : alarmNames) {
            // Each one-shot alarm is addressed by an intent for OneShotReceiver that carries the
            // routine name as an extra.
            OneShotReceiver.SingletonHolder.instance.cancelAlarm(new Intent(SdkHelpers.appContext, OneShotReceiver.class)
                    .putExtra("EXTRAS_ROUTINE_NAME", name));
        }
        periodicReceiver.cancelAlarms(alarmDatabase, alarmNames);
        // Alarm-manager alarms are cancelled first, then every in-process timer, and then the
        // timer map is emptied.
        for (Timer timer : PeriodicReceiver.timers.values()) {
            timer.cancel();
        }
        PeriodicReceiver.timers.clear();
    }

    /**
     * All per-event and per-name caches except alarmRoutines are emptied, so each one is rebuilt
     * from the table when next read.
     */
    public void clearCaches() {
        measurementsCache.clear();
        possiblyWaitingFor.clear();
        measurementsByEvent.clear();
        routinesByEvent.clear();
        eventHasInterrupters.clear();
        eventsToWaitFor.clear();
        lastRunTimes.clear();
    }

    public final void deleteStaleAlarms(String eventName) {

        // Alarm rows are kept only when their name belongs to a routine that has a row for the
        // given event.
        RoutineDatabase db = this.routineDatabase;
        List<String> usedAlarmNames = new ArrayList<>();
        SQLiteDatabase database = db.getDatabase();
        Cursor cursor = database.rawQuery("select " + Column.NAME + " from " + "routines" + " where " + Column.EVENT + " is not null  AND " + Column.EVENT + "='"
                + eventName + "' group by 1;", null);
        if (cursor.moveToFirst()) {
            do {
                usedAlarmNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The names are joined into a quoted SQL list; names a and b give not in ('a','b').
        String names = TextUtils.join("','", usedAlarmNames);
        String sql = "delete from alarms where " + AlarmDatabase.AlarmField.NAME + " not in ('" + names + "')";
        SQLiteDatabase alarms = AlarmDatabase.database;
        try {
            // A failing delete is swallowed.
            alarms.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * A null instruction or measurement is ignored. Method 1 applies the per-name duplicate check
     * against lastRunTimes; any other method runs at once, because method 2 is checked earlier in
     * runTimeBasedMeasurement.
     */
    public void runInstruction(AnalyticsEvent instruction, int durationCheckMethod, long durationThreshold) {
        // Check for the invalid instruction
        boolean invalidInstruction = (instruction == null || instruction.measurement == null);
        if (!invalidInstruction) {

            if (durationCheckMethod == 1) {

                long now = System.currentTimeMillis();

                boolean thresholdPassed = true;
                long frequency = 0;

                RoutineDatabase database = this.routineDatabase;
                Map<String, Long> lastRuns = this.lastRunTimes;
                String routineName = instruction.name;
                // The frequency is the period of the first PeriodicInstruction among the routine's
                // rows, or 0 if it has none.
                List<Instruction> routines = database.getRoutinesByName(routineName);

                for (Instruction routine : routines) {
                    if (routine instanceof PeriodicInstruction) {
                        PeriodicInstruction periodicInstruction = (PeriodicInstruction) routine;
                        frequency = periodicInstruction.period;
                        break;
                    }
                }

                // Only routines with a period above 60000 ms get the duplicate threshold; shorter
                // or unperiodic routines use 0, so they always pass.
                boolean lowFrequency = frequency > 60000;

                // Instruction has not yet run
                Long lastRun = lastRuns.get(routineName);
                long threshold = lowFrequency ? durationThreshold : 0;
                // With a 3600000 ms threshold and a 900000 ms period, a run at t blocks a repeat
                // at t + 20 min and allows one at t + 60 min; lastRunTimes changes only when a run
                // is allowed.
                if (lastRun == null || now - lastRun >= threshold) {
                    lastRuns.put(routineName, now);
                } else {
                    thresholdPassed = false;
                }

                if (thresholdPassed) {
                    runMeasurement(instruction);
                }
            } else {
                runMeasurement(instruction);
            }
        }
    }

    public void runMeasurement(AnalyticsEvent instruction) {

        String name = instruction.name;
        boolean isAlarm;
        // Membership in the alarms table is looked up once per name and then served from
        // alarmRoutines.
        if (alarmRoutines != null && alarmRoutines.containsKey(name)) {
            isAlarm = alarmRoutines.get(name);
        } else {
            SQLiteStatement alarmStatement = AlarmDatabase.database.compileStatement("select count(*) from alarms where "
                    + AlarmDatabase.AlarmField.NAME.name() + " = ?");
            alarmStatement.bindString(1, String.valueOf(name));
            isAlarm = alarmStatement.simpleQueryForLong() > 0L;
            alarmStatement.close();
            alarmRoutines.put(name, isAlarm);
        }
        // Alarm routines get LAST_RUN written on all their rows, which the overdue catch-up and
        // the method 2 check read.
        if (isAlarm) {
            RoutineDatabase database = this.routineDatabase;
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(Column.LAST_RUN.name(), Long.valueOf(now));
            database.getDatabase().update("routines", values, Column.NAME + " = ?", new String[]{String.valueOf(name)});
        }
        PerformTask perform = new PerformTask(instruction);
        // run() is called directly, so the measurement runs on the calling thread before this
        // method returns.
        perform.run();
    }

    public void runRoutinesForEvent(EventScheduler.ScheduleEvent event) {
        // A refresh restarts listener monitors for measurements with no interrupted row.
        if (event == EventScheduler.ScheduleEvent.REFRESH_BASE_ROUTINES) {
            startStopContinuousMonitors(routineDatabase, RoutineDatabase.InterruptState.NOT_INTERRUPTED);
        }
        List<Instruction> routines = routinesByEvent.get(event);
        if (routines == null) {
            RoutineDatabase database = this.routineDatabase;
            SQLiteDatabase db = database.getDatabase();
            List<Instruction> eventRoutines = new ArrayList<>();
            // Rows whose schedule is neither PERIODIC nor ONE_SHOT become plain instructions named
            // by the schedule, one per distinct schedule; interrupted rows are excluded.
            Cursor scheduleCursor = db.rawQuery("select " + Column.SCHEDULE + " from " + "routines" + " where " + Column.EVENT + " = '" + event + "' and "
                    + Column.SCHEDULE + " is not null  and (" + Column.INTERRUPTED + " <> 1 or " + Column.INTERRUPTED + " is null ) and "
                    + Column.SCHEDULE + " <> '" + EventScheduler.ScheduleEvent.PERIODIC + "' and " + Column.SCHEDULE + " <> '"
                    + EventScheduler.ScheduleEvent.ONE_SHOT + "' group by 1 ;", null);
            if (scheduleCursor.moveToFirst()) {
                do {
                    eventRoutines.add(new Instruction(scheduleCursor.getString(0)));
                } while (scheduleCursor.moveToNext());
            }
            scheduleCursor.close();
            Cursor periodicCursor = db.rawQuery("select " + Column.NAME + ", " + Column.PDC_DELAY + ", " + Column.PDC_PERIOD + "  from " + "routines" + " where "
                    + Column.EVENT + " = '" + event + "' and (" + Column.SCHEDULE + " = '" + EventScheduler.ScheduleEvent.PERIODIC + "' OR "
                    + Column.SCHEDULE + " = '" + EventScheduler.ScheduleEvent.ONE_SHOT + "' )  and (" + Column.INTERRUPTED + " <> 1 or "
                    + Column.INTERRUPTED + " is null );", null);
            // Periodic and one-shot rows are turned into instructions by readRoutines and added to
            // the same list.
            database.readRoutines(eventRoutines, periodicCursor);
            periodicCursor.close();
            routinesByEvent.put(event, eventRoutines);
            routines = eventRoutines;
        }
        // startMonitoring is called for every instruction on each trigger, whether or not the list
        // came from the cache.
        for (Instruction next : routines) {
            eventScheduler.startMonitoring(next);
        }
    }

    /**
     * Reads the duplicate-check config, applies method 2 against stored times, makes sure the
     * events the routine waits for are available, and then runs its measurements through
     * runInstruction.
     */
    public void runTimeBasedMeasurement(EventScheduler.ScheduleEvent event, String routineName) {
        JSONObject checkConfig = config.remoteConfig.backgroundConfig.json;
        int durationCheckMethod = 1;
        try {
            durationCheckMethod = checkConfig.getInt("duplicate_check_method");
        } catch (Exception e) {
        }
        JSONObject thresholdConfig = config.remoteConfig.backgroundConfig.json;
        long durationThreshold = 3600000L;
        try {
            durationThreshold = thresholdConfig.getLong("duplicate_threshold_ms");
        } catch (Exception e) {
        }

        if (durationCheckMethod == 2) {
            long now = System.currentTimeMillis();
            RoutineDatabase database = this.routineDatabase;
            String intervalQuery = "select " + Column.PDC_PERIOD.name() + " FROM " + "routines" + " WHERE " + Column.NAME.name() + " = ? AND "
                    + Column.PDC_PERIOD.name() + " IS NOT NULL LIMIT 1";
            Cursor intervalCursor = database.getDatabase().rawQuery(intervalQuery, new String[]{String.valueOf(routineName)});
            // Without a stored period the interval is -1, so the threshold is 0.
            long interval = intervalCursor.moveToFirst() ? intervalCursor.getLong(0) : -1L;
            intervalCursor.close();
            String lastRunQuery = "select " + Column.LAST_RUN.name() + " FROM " + "routines" + " WHERE " + Column.NAME.name() + " = ? AND "
                    + Column.LAST_RUN.name() + " IS NOT NULL";
            Cursor lastRunCursor = database.getDatabase().rawQuery(lastRunQuery, new String[]{String.valueOf(routineName)});
            // Without a stored last run lastRun is -1, so now - lastRun exceeds any threshold and
            // the run goes ahead.
            long lastRun = lastRunCursor.moveToFirst() ? lastRunCursor.getLong(0) : -1L;
            lastRunCursor.close();

            boolean lowFrequency = interval > 60000L;
            // For example, with a 900000 ms interval, the default threshold and a last run 20 min
            // ago, 1200000 < 3600000 and the method returns.
            if (now - lastRun < (lowFrequency ? durationThreshold : 0L)) {
                return;
            }
        }

        //Keep valued cached
        List<EventScheduler.ScheduleEvent> eventsToWaitFor = this.eventsToWaitFor.get(routineName);
        if (eventsToWaitFor == null) {
            List<EventScheduler.ScheduleEvent> waitEvents = new ArrayList<>();
            SQLiteDatabase waitDb = routineDatabase.getDatabase();
            Cursor waitCursor = waitDb.rawQuery("select " + Column.EVENT + " from " + "routines" + " where " + Column.NAME + "=? and " + Column.IS_WAITING + ">=0",
                    new String[]{String.valueOf(routineName)});
            if (waitCursor.moveToFirst()) {
                do {
                    waitEvents.add(EventScheduler.ScheduleEvent.valueOf(waitCursor.getString(0)));
                } while (waitCursor.moveToNext());
            }
            waitCursor.close();
            eventsToWaitFor = waitEvents;
            this.eventsToWaitFor.put(routineName, eventsToWaitFor);
        }

        //Check if we are missing the needed events
        for (EventScheduler.ScheduleEvent next : eventsToWaitFor) {
            if (!eventScheduler.hasMeasurementRelatedToEvent(next)) {
                routineDatabase.setRoutineWaitingState(routineName, next, true);
                next.startMonitoring();
                return;
            }
        }

        List<AnalyticsEvent> instructions = measurementsCache.get(routineName);
        // The video routines are re-read every time, so each run picks a new weighted player
        // configuration.
        if (instructions == null || instructions.isEmpty() || routineName.equals("video") || routineName.equals("video_wifi")) {
            RoutineDatabase database = this.routineDatabase;
            List<AnalyticsEvent> routineInstructions = new ArrayList<>();
            SQLiteDatabase instructionsDb = database.getDatabase();
            Cursor cursor = instructionsDb.rawQuery("select " + Column.NAME + ", " + Column.MEASUREMENT + ", " + Column.SAVE + " from " + "routines" + " where ("
                    + Column.EVENT + " = '" + EventScheduler.ScheduleEvent.PERIODIC + "' or " + Column.EVENT + " = '" + EventScheduler.ScheduleEvent.ONE_SHOT
                    + "') and " + Column.NAME + " = ?  and " + Column.MEASUREMENT + " is not null  and (" + Column.INTERRUPTED + " <> 1 or "
                    + Column.INTERRUPTED + " is null );", new String[]{String.valueOf(routineName)});
            if (cursor.moveToFirst()) {
                do {
                    MeasurementType measurementType = database.parseMeasurement(cursor.getString(1));
                    boolean save = cursor.getInt(2) == 1;
                    // For video test types a player configuration is chosen by weight. Its type
                    // comes from the first exoPlayerNames entry whose value equals the player
                    // name, and stays null if none matches.
                    if (RoutineDatabase.videoTestTypes.contains(measurementType)) {
                        ConfigSelector selector = ConfigSelector.InstanceHolder.instance;
                        VideoTestConfig playerConfig = selector.selectWeightedTest(selector.getTests());
                        String playerName = playerConfig.name;
                        MeasurementType playerType = null;
                        for (Map.Entry<MeasurementType, String> entry : ConfigSelector.exoPlayerNames.entrySet()) {
                            if (entry.getValue().equals(playerName)) {
                                playerType = entry.getKey().getType();
                                break;
                            }
                        }
                        AnalyticsEvent videoInstruction = new VideoTestInstruction(playerType, save, playerConfig);
                        // The video instruction takes the routine name rather than the row's name.
                        videoInstruction.name = routineName;
                        routineInstructions.add(videoInstruction);
                    } else if (measurementType != null) {
                        // Rows with an unparseable measurement are skipped.
                        routineInstructions.add(new AnalyticsEvent(cursor.getString(0), measurementType, save));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            instructions = routineInstructions;
            measurementsCache.put(routineName, instructions);
        }

        for (AnalyticsEvent nextInstruction : instructions) {
            runInstruction(nextInstruction, durationCheckMethod, durationThreshold);
        }
    }

    /**
     * INTERRUPTED selects measurements whose rows are all interrupted (min = 1) and stops their
     * monitors; any other status selects those with no interrupted row (max 0 or null).
     * NOT_INTERRUPTED starts them, and any other status throws at the first monitor found.
     */
    public void startStopContinuousMonitors(RoutineDatabase routineDatabase, RoutineDatabase.InterruptState status) {
        String having;
        if (status == RoutineDatabase.InterruptState.INTERRUPTED) {
            having = " having (min(" + Column.INTERRUPTED + ")=1 and min(" + Column.INTERRUPTED + ") is not null) ";
        } else {
            having = " having (max(" + Column.INTERRUPTED + ")=0 or max(" + Column.INTERRUPTED + ") is  null) ";
        }
        List<AnalyticsEvent> measurementList = routineDatabase.queryListenerMeasurements(having);
        for (AnalyticsEvent analyticsEvent : measurementList) {
            for (Monitor monitor : ((ListenerProvider) analyticsEvent.measurement).getRequiredListeners()) {
                if (status == RoutineDatabase.InterruptState.NOT_INTERRUPTED) {
                    monitor.start();
                    continue;
                }
                if (status != RoutineDatabase.InterruptState.INTERRUPTED) {
                    throw new IllegalStateException("Status must be NOT_INTERRUPTED or INTERRUPTED for starting/stopping ContinuousMonitors");
                }
                monitor.stop();
            }
        }
    }

    /**
     * The JVM creates INSTANCE when Holder is first accessed, so RoutineManager is only
     * constructed when first needed.
     */
    public static class Holder {
        public static final RoutineManager INSTANCE = new RoutineManager(null);
    }

}

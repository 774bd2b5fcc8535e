/*
 * Starts and stops the work behind an Instruction, choosing the mechanism by the instruction's
 * class. Periodic instructions run on a JobScheduler job, a java.util.Timer or a repeating
 * AlarmManager alarm, depending on their period. One-shot instructions run on a single alarm, and
 * all other instructions run on their EventMonitor. Alarm trigger times are stored in
 * AlarmDatabase under the instruction name, so a later startMonitoring call reuses the stored time
 * instead of adding the delay again. The nested ScheduleEvent enum is itself the EventMonitor for
 * each event: it resolves a shared monitor object per constant and links opposite events as
 * complements. Each complement pair shares one measurement, which hasMeasurementRelatedToEvent
 * runs to tell which side of the pair currently holds.
 */
package app.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedReceiver;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicJobService;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.measurement.Measurement;
import app.helpers.SdkHelpers;
import app.schedule.monitors.CallEndedMonitor;
import app.schedule.monitors.CallStartedMonitor;
import app.schedule.monitors.DeviceShutdownMonitor;
import app.schedule.monitors.HasRecentLocationMonitor;
import app.schedule.monitors.IntensiveDataTransferOffMonitor;
import app.schedule.monitors.IntensiveDataTransferOnMonitor;
import app.schedule.monitors.LacksRecentLocationMonitor;
import app.schedule.monitors.ScreenOffMonitor;
import app.schedule.monitors.ScreenOnMonitor;
import app.schedule.monitors.SignificantLocationChangeMonitor;
import app.schedule.monitors.SignificantMotionMonitor;
import app.schedule.monitors.WifiConnectedMonitor;
import app.schedule.monitors.WifiOffMonitor;
import app.schedule.monitors.WifiOnMonitor;
import app.scheduling.periodic.AlarmDatabase;
import app.scheduling.periodic.ReceiverTimerTask;
import app.sdk.result.ResultStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Holds no fields of its own; its state lives in PeriodicReceiver.timers, AlarmDatabase, the
 * receiver singletons and the ScheduleEvent constants, so every instance behaves the same.
 */
public class EventScheduler {

    /**
     * Mirrors startMonitoring's choice of mechanism so the cancel reaches what was scheduled: the
     * 60000 ms threshold and the answer of SdkHelpers.useJobScheduler() must be the same at both
     * calls, or a job, timer or alarm is left running. Stopping does not touch the AlarmDatabase
     * time, so a later start still sees the stored trigger time.
     */
    public void stopMonitoring(Instruction instruction) {
        // Read for every instruction but used only in the final branch; delayed instructions are
        // handled by their class instead.
        EventMonitor monitor = instruction.monitor;
        if (instruction instanceof PeriodicInstruction) {
            PeriodicReceiver receiver = PeriodicReceiver.SingletonHolder.instance;
            PeriodicInstruction periodic = (PeriodicInstruction) instruction;
            // Periods under a minute run on a job or a timer instead of an alarm
            if (periodic.period < 60000L) {
                if (SdkHelpers.useJobScheduler()) {
                    receiver.cancelJob(periodic);
                } else {
                    receiver.cancelTimer(periodic.name);
                }
            } else {
                // The PendingIntent is built from the same name that startMonitoring uses when it
                // sets the alarm.
                AlarmManager alarmManager = (AlarmManager) SdkHelpers.appContext.getApplicationContext()
                        .getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(PeriodicReceiver.getPendingIntent(periodic.name));
                }
            }
        } else if (instruction instanceof OneShotInstruction) {
            OneShotReceiver receiver = OneShotReceiver.SingletonHolder.instance;
            DelayedInstruction oneShot = (OneShotInstruction) instruction;
            String name = oneShot.name;
            // Built with the same component and the same EXTRAS_ROUTINE_NAME extra as the intent
            // in startMonitoring.
            receiver.cancelAlarm(new Intent(SdkHelpers.appContext, OneShotReceiver.class)
                    .putExtra("EXTRAS_ROUTINE_NAME", name));
        } else {
            // The monitor must be non-null here; an Instruction made with the no-argument
            // constructor, and never given a monitor, throws NullPointerException.
            monitor.stopMonitoring();
        }
    }

    /**
     * Null counts as related; EMPTY and events with no measurement as unrelated. Otherwise runs the
     * event's measurement once and checks that its status maps back to this very event.
     */
    public boolean hasMeasurementRelatedToEvent(ScheduleEvent event) {
        if (event == null) {
            return true;
        }
        // Six constants have no measurement: EMPTY, ONE_SHOT, PERIODIC, REFRESH_BASE_ROUTINES,
        // SIGNIFICANT_MOTION and SIGNIFICANT_LOCATION_AND_TIME_CHANGE. Every event in a complement
        // pair gets one in the static block.
        if (event == ScheduleEvent.EMPTY || event.measurement == null) {
            return false;
        }
        Measurement measurement = event.measurement;
        // The placeholder AnalyticsEvent is created on first use and kept in a static field, so
        // later calls reuse it.
        if (AnalyticsEvent.emptyInstruction == null) {
            AnalyticsEvent.emptyInstruction = new AnalyticsEvent("empty", MeasurementType.EMPTY, false);
        }
        measurement.perform(AnalyticsEvent.emptyInstruction);
        ResultStatus status = measurement.retrieveResult().getStatus();
        if (status == null) {
            return false;
        }
        ScheduleEvent correspondingEvent = ScheduleEvent.fromResultStatus(status);
        // Example: SCREEN_OFF shares SCREEN_ON_OFF with SCREEN_ON. A status with ordinal 5 maps to
        // SCREEN_OFF and gives true; ordinal 4 maps to SCREEN_ON and gives false.
        return correspondingEvent == event;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
     * NullPointerException for null, so the null-means-related case of
     * hasMeasurementRelatedToEvent cannot be reached from here.
     */
    public boolean hasMeasurementRelatedToEventName(String eventName) {
        return hasMeasurementRelatedToEvent(ScheduleEvent.valueOf(eventName));
    }

    /**
     * In the sub-minute branches, each path first cancels what the other path may have left, the
     * job path the timer and the timer path the job, so only one of the two stays active. One-shot
     * instructions whose alarm is already set are skipped entirely.
     */
    public void startMonitoring(Instruction instruction) {
        EventMonitor monitor = instruction.monitor;
        if (instruction instanceof PeriodicInstruction) {
            PeriodicReceiver receiver = PeriodicReceiver.SingletonHolder.instance;
            PeriodicInstruction periodic = (PeriodicInstruction) instruction;
            // Periods under a minute run on a job or a timer instead of an alarm
            if (periodic.period < 60000L) {
                if (SdkHelpers.useJobScheduler()) {
                    receiver.cancelTimer(periodic.name);
                    // The job is scheduled only when the device runs API level 26
                    // (Build.VERSION_CODES.O) or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Context context = SdkHelpers.appContext;
                        PeriodicJobService.schedule(context, PeriodicJobService.createJobInfo(periodic, true));
                    }
                } else {
                    receiver.cancelJob(periodic);
                    Intent intent = new Intent(SdkHelpers.appContext, PeriodicReceiver.class)
                            .putExtra("EXTRAS_ROUTINE_NAME", periodic.name);
                    String name = periodic.name;
                    long delay = periodic.delay;
                    long period = periodic.period;
                    // A new Timer, with its own background thread, is made on each call; delay and
                    // period are passed to Timer.schedule as milliseconds.
                    Timer timer = new Timer();
                    timer.schedule(new ReceiverTimerTask(receiver, intent), delay, period);
                    // Runs before the new Timer is stored in PeriodicReceiver.timers, so a lookup
                    // there by name still finds only the earlier timer; the put below then
                    // replaces that entry.
                    receiver.cancelTimer(name);
                    HashMap<String, Timer> timers = PeriodicReceiver.timers;
                    // The map is shared with PeriodicReceiver, so the write locks on the map
                    // itself.
                    synchronized (timers) {
                        timers.put(name, timer);
                    }
                }
            } else {
                AlarmDatabase alarmDatabase = AlarmDatabase.getInstance();
                // A positive value is a trigger time saved by an earlier start; zero or less is
                // treated as none, and the first trigger becomes now plus the delay.
                long triggerAt = alarmDatabase.getLastCreateTime(periodic.name);
                if (triggerAt > 0L) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // A stored time still in the future, or equal to now, is kept as it is.
                    if (triggerAt < currentTimeMillis) {
                        // Move the trigger time to the next period after now
                        long period = periodic.period;
                        // Example: stored time 1,000,000, now 1,250,000, period 60,000. Then
                        // 250,000 / 60,000 = 4, plus 1 gives 5, so the trigger becomes 1,300,000,
                        // the first period step strictly after now. The period is at least 60000
                        // in this branch, so the division is never by zero.
                        long missedPeriods = (currentTimeMillis - triggerAt) / period + 1L;
                        triggerAt += missedPeriods * period;
                    }
                } else {
                    long delay = periodic.delay;
                    triggerAt = System.currentTimeMillis() + delay;
                }
                // Saved before the alarm is set, so the time is stored even when no AlarmManager
                // is available or setting the alarm throws SecurityException.
                alarmDatabase.saveLastCreateTime(periodic.name, triggerAt);
                PendingIntent pendingIntent = PeriodicReceiver.getPendingIntent(periodic.name);
                AlarmManager alarmManager = (AlarmManager) SdkHelpers.appContext.getApplicationContext()
                        .getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    try {
                        // RTC uses wall-clock time and does not wake a sleeping device; inexact
                        // repeating lets the system shift deliveries.
                        alarmManager.setInexactRepeating(AlarmManager.RTC, triggerAt, periodic.period, pendingIntent);
                    } catch (SecurityException e) {
                        // The alarm could not be set; ignored
                    }
                }
            }
        } else if (instruction instanceof OneShotInstruction) {
            OneShotReceiver receiver = OneShotReceiver.SingletonHolder.instance;
            DelayedInstruction oneShot = (OneShotInstruction) instruction;
            // When isAlarmSet reports true, nothing is done, so repeated starts do not move the
            // trigger time of an alarm already in place.
            if (!receiver.isAlarmSet(oneShot.name)) {
                long delay = oneShot.delay;
                String name = oneShot.name;
                Intent intent = new Intent(SdkHelpers.appContext, OneShotReceiver.class)
                        .putExtra("EXTRAS_ROUTINE_NAME", name);
                AlarmDatabase alarmDatabase = AlarmDatabase.getInstance();
                long currentTimeMillis = System.currentTimeMillis();
                // Same stored-time rule as the periodic branch, but a one-shot whose time has
                // passed is not moved forward; it is passed to handleExpired instead.
                long triggerAt = alarmDatabase.getLastCreateTime(name);
                if (triggerAt <= 0L) {
                    triggerAt = delay + currentTimeMillis;
                } else if (triggerAt <= currentTimeMillis) {
                    // The stored trigger time has already passed
                    receiver.cancelAlarm(intent);
                    // handleExpired marks the alarm as consumed, so it does not run again.
                    receiver.handleExpired(name);
                    // Returns before saveLastCreateTime, so this call leaves the stored past time
                    // unchanged and sets no alarm.
                    return;
                }
                // A future stored time is written back unchanged; a fresh one, for example now
                // plus a delay of 30,000, becomes the stored time for later starts.
                alarmDatabase.saveLastCreateTime(name, triggerAt);
                AlarmManager alarmManager = (AlarmManager) SdkHelpers.appContext.getApplicationContext()
                        .getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // Extras are not part of PendingIntent identity, so the request code comes from
                    // the name: each one-shot name has its own alarm.
                    PendingIntent broadcast = OneShotReceiver.getPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // A single alarm at the absolute wall-clock time triggerAt; RTC does not
                        // wake a sleeping device.
                        alarmManager.set(AlarmManager.RTC, triggerAt, broadcast);
                    } catch (SecurityException e) {
                        // The alarm could not be set; ignored
                    }
                }
            }
        } else {
            // When the monitor is a ScheduleEvent, as Instruction(String) sets it, that constant's
            // startMonitoring resolves the concrete monitor.
            monitor.startMonitoring();
        }
    }

    /**
     * Each constant names in schedulerType the class that watches for its event. Enum constants
     * are singletons, so the mutable eventMonitor, measurement and complement fields are state
     * shared across the whole process.
     */
    public enum ScheduleEvent implements EventMonitor {
        /**
         * EMPTY has no scheduler type; fromResultStatus also returns it for any status it does not
         * map.
         */
        EMPTY(null),
        ONE_SHOT(OneShotReceiver.class),
        PERIODIC(PeriodicReceiver.class),
        /**
         * REFRESH_BASE_ROUTINES has nothing to watch; both methods of its NoOpMonitor do nothing.
         */
        REFRESH_BASE_ROUTINES(NoOpMonitor.class),

        SCREEN_ON(ScreenOnMonitor.class),
        SCREEN_OFF(ScreenOffMonitor.class),
        BATTERY_LOW(BatteryLowReceiver.class),
        BATTERY_OKAY(BatteryOkayReceiver.class),

        WIFI_ON(WifiOnMonitor.class),
        WIFI_OFF(WifiOffMonitor.class),
        WIFI_CONNECTED(WifiConnectedMonitor.class),
        WIFI_DISCONNECTED(WifiDisconnectedReceiver.class),

        CALL_STARTED(CallStartedMonitor.class),
        CALL_ENDED(CallEndedMonitor.class),
        SIGNIFICANT_MOTION(SignificantMotionMonitor.class),

        DEVICE_BOOT(BootReceiver.class),
        DEVICE_SHUTDOWN(DeviceShutdownMonitor.class),

        HAS_RECENT_LOCATION(HasRecentLocationMonitor.class),
        LACKS_RECENT_LOCATION(LacksRecentLocationMonitor.class),

        POWER_CONNECTED(PowerConnectedReceiver.class),
        POWER_DISCONNECTED(PowerDisconnectedReceiver.class),

        SIGNIFICANT_LOCATION_AND_TIME_CHANGE(SignificantLocationChangeMonitor.class),
        INTENSIVE_DATA_TRANSFER_OFF(IntensiveDataTransferOffMonitor.class),
        INTENSIVE_DATA_TRANSFER_ON(IntensiveDataTransferOnMonitor.class);

        static {
            // Runs after all constants exist. Complements are linked before any measurement is
            // set, because setMeasurement copies the measurement to an already linked complement;
            // in the reverse order, the second event of each pair would keep a null measurement.
            SCREEN_ON.setComplement(SCREEN_OFF);
            BATTERY_LOW.setComplement(BATTERY_OKAY);
            WIFI_ON.setComplement(WIFI_OFF);
            DEVICE_BOOT.setComplement(DEVICE_SHUTDOWN);

            WIFI_CONNECTED.setComplement(WIFI_DISCONNECTED);
            CALL_STARTED.setComplement(CALL_ENDED);
            POWER_CONNECTED.setComplement(POWER_DISCONNECTED);
            HAS_RECENT_LOCATION.setComplement(LACKS_RECENT_LOCATION);

            INTENSIVE_DATA_TRANSFER_OFF.setComplement(INTENSIVE_DATA_TRANSFER_ON);

            // Setting a measurement on one event of a pair gives both events the same one; for
            // example, SCREEN_OFF also gets SCREEN_ON_OFF.
            SCREEN_ON.setMeasurement(MeasurementType.SCREEN_ON_OFF);
            WIFI_ON.setMeasurement(MeasurementType.WIFI_ON_OFF);
            WIFI_CONNECTED.setMeasurement(MeasurementType.WIFI_CONNECTED);
            POWER_CONNECTED.setMeasurement(MeasurementType.POWER_ON_OFF);
            DEVICE_BOOT.setMeasurement(MeasurementType.DEVICE_ON_OFF);
            CALL_ENDED.setMeasurement(MeasurementType.CALL_IN_OUT);
            HAS_RECENT_LOCATION.setMeasurement(MeasurementType.CHECK_HAS_RECENT_LOCATION);
            BATTERY_LOW.setMeasurement(MeasurementType.CHECK_BATTERY_LEVEL);
            INTENSIVE_DATA_TRANSFER_OFF.setMeasurement(MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER);
        }

        /**
         * Used by checkInstantiated to pick the monitor, and by isRegisteredInManifest and
         * isTimeBased for their marker checks; null only for EMPTY.
         */
        public final Class<? extends EventMonitor> schedulerType;
        /**
         * Shared with the complement; null for the six events outside a pair.
         */
        private Measurement measurement;
        /**
         * Overwritten on every checkInstantiated call; null for PERIODIC and ONE_SHOT, and for any
         * event until its first start or stop.
         */
        public EventMonitor eventMonitor;
        /**
         * Set only through setComplement, which writes both sides, so if a.complement is b then
         * b.complement is a.
         */
        private ScheduleEvent complement;

        ScheduleEvent(Class<? extends EventMonitor> schedulerType) {
            this.schedulerType = schedulerType;
        }

        /**
         * Resolves schedulerType to its shared monitor each call. EMPTY's null type has no branch
         * here and throws IllegalArgumentException. Always returns true.
         */
        private boolean checkInstantiated() {
            // ScreenOnMonitor is created on first use through its own static field, while the
            // other types come from a Holder class.
            if (schedulerType == ScreenOnMonitor.class) {
                if (ScreenOnMonitor.instance == null) {
                    ScreenOnMonitor.instance = new ScreenOnMonitor();
                }
                eventMonitor = ScreenOnMonitor.instance;
            } else if (schedulerType == ScreenOffMonitor.class) {
                eventMonitor = ScreenOffMonitor.Holder.INSTANCE;
            } else if (schedulerType == BootReceiver.class) {
                eventMonitor = BootReceiver.Holder.INSTANCE;
            } else if (schedulerType == DeviceShutdownMonitor.class) {
                eventMonitor = DeviceShutdownMonitor.Holder.INSTANCE;
            } else if (schedulerType == BatteryLowReceiver.class) {
                eventMonitor = BatteryLowReceiver.Holder.INSTANCE;
            } else if (schedulerType == BatteryOkayReceiver.class) {
                eventMonitor = BatteryOkayReceiver.Holder.INSTANCE;
            } else if (schedulerType == WifiOffMonitor.class) {
                eventMonitor = WifiOffMonitor.Holder.INSTANCE;
            } else if (schedulerType == WifiOnMonitor.class) {
                eventMonitor = WifiOnMonitor.Holder.INSTANCE;
            } else if (schedulerType == WifiDisconnectedReceiver.class) {
                eventMonitor = WifiDisconnectedReceiver.Holder.INSTANCE;
            } else if (schedulerType == WifiConnectedMonitor.class) {
                eventMonitor = WifiConnectedMonitor.Holder.INSTANCE;
            } else if (schedulerType == CallStartedMonitor.class) {
                eventMonitor = CallStartedMonitor.Holder.INSTANCE;
            } else if (schedulerType == CallEndedMonitor.class) {
                eventMonitor = CallEndedMonitor.Holder.INSTANCE;
            } else if (schedulerType == SignificantMotionMonitor.class) {
                eventMonitor = SignificantMotionMonitor.Holder.INSTANCE;
            } else if (schedulerType == PowerConnectedReceiver.class) {
                eventMonitor = PowerConnectedReceiver.Holder.INSTANCE;
            } else if (schedulerType == PowerDisconnectedReceiver.class) {
                eventMonitor = PowerDisconnectedReceiver.Holder.INSTANCE;
            } else if (schedulerType == HasRecentLocationMonitor.class) {
                eventMonitor = HasRecentLocationMonitor.Holder.INSTANCE;
            } else if (schedulerType == LacksRecentLocationMonitor.class) {
                eventMonitor = LacksRecentLocationMonitor.Holder.INSTANCE;
            } else if (schedulerType == NoOpMonitor.class) {
                // A fresh NoOpMonitor on each call; it has no state, so replacing it changes
                // nothing.
                eventMonitor = new NoOpMonitor();
            } else if (schedulerType == SignificantLocationChangeMonitor.class) {
                eventMonitor = SignificantLocationChangeMonitor.Holder.INSTANCE;
            } else if (schedulerType == PeriodicReceiver.class) {
                // PERIODIC, and ONE_SHOT below, get no monitor: startMonitoring returns on null,
                // and stopMonitoring returns for them before reaching this method.
                eventMonitor = null;
            } else if (schedulerType == IntensiveDataTransferOffMonitor.class) {
                eventMonitor = IntensiveDataTransferOffMonitor.Holder.INSTANCE;
            } else if (schedulerType == IntensiveDataTransferOnMonitor.class) {
                eventMonitor = IntensiveDataTransferOnMonitor.Holder.INSTANCE;
            } else if (schedulerType == OneShotReceiver.class) {
                eventMonitor = null;
            } else {
                throw new IllegalArgumentException("Unknown scheduler type: " + schedulerType);
            }
            return true;
        }

        /**
         * Builds a new set on each call from every constant whose type implements
         * ManifestReceiver; EMPTY is left out by the null check in isRegisteredInManifest.
         */
        public static Set<ScheduleEvent> getEventsWithManifestReceivers() {
            HashSet<ScheduleEvent> targetSet = new HashSet<>();
            for (ScheduleEvent event : ScheduleEvent.values()) {
                if (event.isRegisteredInManifest()) {
                    targetSet.add(event);
                }
            }
            return targetSet;
        }

        private boolean isRegisteredInManifest() {
            return schedulerType != null && ManifestReceiver.class.isAssignableFrom(schedulerType);
        }

        public static ScheduleEvent fromResultStatus(ResultStatus status) {
            // Maps by position: case n returns the ScheduleEvent whose ordinal is n, for example
            // ResultStatus ordinal 13 gives CALL_ENDED, ordinal 13 here. ResultStatus constants 1
            // to 23 must therefore stay in the same order as this enum. Ordinal 0 and anything
            // above 23 give EMPTY, and a null status throws NullPointerException.
            switch (status.ordinal()) {
                case 1:
                    return ONE_SHOT;
                case 2:
                    return PERIODIC;
                case 3:
                    return REFRESH_BASE_ROUTINES;
                case 4:
                    return SCREEN_ON;
                case 5:
                    return SCREEN_OFF;
                case 6:
                    return BATTERY_LOW;
                case 7:
                    return BATTERY_OKAY;
                case 8:
                    return WIFI_ON;
                case 9:
                    return WIFI_OFF;
                case 10:
                    return WIFI_CONNECTED;
                case 11:
                    return WIFI_DISCONNECTED;
                case 12:
                    return CALL_STARTED;
                case 13:
                    return CALL_ENDED;
                case 14:
                    return SIGNIFICANT_MOTION;
                case 15:
                    return DEVICE_BOOT;
                case 16:
                    return DEVICE_SHUTDOWN;
                case 17:
                    return HAS_RECENT_LOCATION;
                case 18:
                    return LACKS_RECENT_LOCATION;
                case 19:
                    return POWER_CONNECTED;
                case 20:
                    return POWER_DISCONNECTED;
                case 21:
                    return SIGNIFICANT_LOCATION_AND_TIME_CHANGE;
                case 22:
                    return INTENSIVE_DATA_TRANSFER_OFF;
                case 23:
                    return INTENSIVE_DATA_TRANSFER_ON;
                default:
                    return EMPTY;
            }
        }

        /**
         * Throws for the six unpaired events; call hasComplement first.
         */
        public ScheduleEvent getComplement() {
            if (complement == null) {
                throw new IllegalArgumentException("This event does not have a complement");
            }
            return complement;
        }

        /**
         * Writes both sides, so one call per pair in the static block is enough.
         */
        private void setComplement(ScheduleEvent complement) {
            this.complement = complement;
            complement.complement = this;
        }

        /**
         * Reaches the complement only if it is already linked when this is called.
         */
        private void setMeasurement(Measurement measurement) {
            this.measurement = measurement;
            if (complement != null) {
                complement.measurement = measurement;
            }
        }

        public boolean hasComplement() {
            return complement != null;
        }

        /**
         * True when schedulerType implements TimeBasedMonitor; EMPTY, which has no type, is never
         * time-based.
         */
        public boolean isTimeBased() {
            return schedulerType != null && TimeBasedMonitor.class.isAssignableFrom(schedulerType);
        }

        @Override
        public void startMonitoring() {
            // Resolves the monitor on every call; for EMPTY this throws IllegalArgumentException
            // before anything starts.
            checkInstantiated();
            if (eventMonitor == null) return;
            eventMonitor.startMonitoring();
        }

        @Override
        public void stopMonitoring() {
            // PERIODIC and ONE_SHOT have no monitor; they return before any is resolved.
            if (this == PERIODIC || this == ONE_SHOT) return;

            // EMPTY throws here too, as checkInstantiated has no branch for a null type.
            checkInstantiated();
            eventMonitor.stopMonitoring();
        }
    }
}

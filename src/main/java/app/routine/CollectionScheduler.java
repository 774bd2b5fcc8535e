/*
 * Turns a remote background configuration into named measurement routines registered with a
 * routine manager, and deletes or cancels routines whose feature flags are off. setCollectionState
 * is the entry point: states 1 to 4 read a standard delay and period and call scheduleRoutines,
 * and state 0 calls cancelAll. Every call of setCollectionState ends by writing the
 * collection-enabled preference, which is false only for states 0 and -1. scheduleRoutines first
 * decides whether this app is the single collector among several installed packages, and cancels
 * everything if it is not. Otherwise it walks each feature block in a fixed order, adds a daily
 * routine, and then fires a refresh event. The config is cached in a field that setCollectionState
 * re-reads from the selector before it acts.
 */
package app.routine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import com.raltatia.datacollection.sending.SendingCoreReceiver;
import com.raltatia.datacollection.sending.SendingCoreService;

import app.helpers.SdkHelpers;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.filter.EventFilter;
import app.device.sensor.MeasurementCore;
import app.device.sensor.SpeedTask;
import app.device.sensor.VideoTask;
import app.device.info.DeviceInfo;
import app.reflection.ReflectionMeasurement;
import app.device.sensor.state.EmptyInstruction;
import app.device.sensor.state.LocationMeasurement;
import app.sdk.core.measurement.udp.UdpCollector;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.EventSchedule;
import app.schedule.RepeatingEventSchedule;
import app.schedule.SimpleEventSchedule;
import app.scheduling.periodic.AlarmDatabase;
import app.measurement.scheduling.NoOpBundleFilter;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.telemetry.AppUtils;
import app.telemetry.LocationPrefs;
import app.sdk.config.ConfigSource;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionScheduler {
    /**
     * Cached config source, null until getConfig or setCollectionState fills it. Every reader
     * casts it to RemoteConfig, so the selector's remoteConfig must be that type or the cast
     * throws.
     */
    public ConfigSource config;
    public RoutineManager routineManager;
    public LocationPrefs preferences;
    public DeviceInfo deviceInfo;
    /**
     * One instance is shared by the speeds, speeds_oneshot and speeds_wifi routines, while the udp
     * and video routines each get a fresh measurement object.
     */
    public SpeedTask speedTask;

    /**
     * Only SingletonHolder calls this, so the manager, preferences and device info singletons are
     * captured once, when the holder is first touched.
     */
    private CollectionScheduler() {
        routineManager = RoutineManager.Holder.INSTANCE;
        preferences = LocationPrefs.Holder.INSTANCE;
        deviceInfo = DeviceInfo.getInstance();
        speedTask = new SpeedTask();
    }

    /**
     * Lazy: once set, later changes to the selector's remoteConfig are not seen here unless
     * setCollectionState reassigns the field.
     */
    public final ConfigSource getConfig() {
        if (config == null) {
            config = ConfigSelector.InstanceHolder.instance.remoteConfig;
        }
        return config;
    }

    /**
     * A missing core_enabled key counts as disabled.
     */
    public final boolean isCoreEnabled() {
        return ((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("core_enabled", false);
    }

    /**
     * States 1 to 4 schedule, 0 cancels everything, -1 only records disabled, and any other value
     * (for example 5) records enabled without scheduling.
     */
    public void setCollectionState(int collectionEnabledState) {
        // Refresh config before action.
        config = ConfigSelector.InstanceHolder.instance.remoteConfig;

        boolean preferenceSave = true;

        switch (collectionEnabledState) {
            case 1:
            case 2:
            case 3:
            case 4:
                try {
                    // Run speed 2 is set before scheduling, and cancelAll sets it back to 0.
                    deviceInfo.setRunSpeed(2);

                    int delay;
                    try {
                        // getInt throws when the key is missing or not numeric, and the catch
                        // falls back to 1000 ms here and to 15000 ms for the period.
                        delay = ((RemoteConfig) getConfig()).backgroundConfig.json
                                .getInt("core_delay_standard");
                    } catch (Exception e) {
                        delay = 1000;
                    }

                    int period;
                    try {
                        period = ((RemoteConfig) getConfig()).backgroundConfig.json
                                .getInt("core_period_standard");
                    } catch (Exception e) {
                        period = 15000;
                    }

                    // Exceptions from scheduling or the config reads end up in the catch below, so
                    // the preference is still written as true after a partial failure.
                    scheduleRoutines(delay, period);
                } catch (Exception e) {
                    // Scheduling failures are ignored.
                }
                break;
            // Cancels all routines, jobs and alarms, then records collection as disabled.
            case 0: // Disable.
                cancelAll();
                preferenceSave = false;
                break;
            // Records disabled but leaves existing routines and alarms in place.
            case -1:
                preferenceSave = false;
                break;
            default:
                break;
        }

        // Runs after every branch, including the default case.
        preferences.getPreferences()
                   .edit()
                   .putBoolean("pref_data_collection_enabled", preferenceSave)
                   .apply();
    }

    /**
     * The instance is built eagerly when this holder class is first initialised, and the private
     * constructor keeps it the only one.
     */
    public static final class SingletonHolder {
        public static CollectionScheduler instance = new CollectionScheduler();
    }

    /**
     * Schedules a location routine with given id.
     */
    public final void scheduleLocationRoutine(String routineId, int delay, int period) {
        // Builds a repeating routine anchored on DEVICE_BOOT that waits for the listed events, is
        // interrupted by SCREEN_OFF, and, unlike the other routines here, has save set to false.
        LocationMeasurement locationMeasurement = new LocationMeasurement();
        final EventSchedule schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, delay, period);
        schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
        schedule.eventsToWaitFor.add(ScheduleEvent.CALL_ENDED);
        schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_DISCONNECTED);
        schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = routineId;
        builder.measurement = locationMeasurement;
        builder.schedule = schedule;
        builder.interrupters.add(EventFilter.of(ScheduleEvent.SCREEN_OFF));
        builder.save = false;
        Routine routine = builder.build();
        routineManager.onAddRoutine(routine);
    }

    /**
     * Worked example: with location_optional ["udp"] and id "udp", the quoted id "\"udp\"" occurs
     * in the text ["udp"], so the method returns false; with id "video" it returns true.
     */
    public final boolean isLocationRequired(String collectionId) {
        JSONArray locationOptional = ((RemoteConfig) getConfig()).backgroundConfig
                                                                 .getArrayOrEmpty("location_optional");
        // Returns false only when the id, quoted, occurs in the array's JSON text, so "speeds" does
        // not match an entry "speeds_oneshot". An empty array or empty id gives true.
        return !(locationOptional.length() == 0 || collectionId.isEmpty()
                ? false
                : locationOptional.toString().contains(JSONObject.quote(collectionId)));
    }

    /**
     * Deletes stale routine names, stops unless this app is the chosen collector, then for each
     * feature flag either adds its routine or deletes it and cancels its alarm. It ends with the
     * daily routine and a refresh event.
     */
    public void scheduleRoutines(int delay, int period) {

        // These five names are only ever deleted by this method, never added back.
        routineManager.onDeleteRoutine("screen_session");
        routineManager.onDeleteRoutine("calls");
        routineManager.onDeleteRoutine("power_session");
        routineManager.onDeleteRoutine("wifi");
        routineManager.onDeleteRoutine("in_call");

        // Only one installed data collector app runs the collection.
        Context appContext = SdkHelpers.appContext;
        // Chosen in priority order: the main app, then the wifi app, then the speed app, then the
        // lexicographically smallest other package that answers the collector broadcast.
        boolean isMainDataCollector;
        if (appContext != null) {
            String packageName = appContext.getApplicationInfo().packageName;
            // When this app is the main package, it is always the collector.
            if (!packageName.equals("com.staircase3.raltatia")) {
                PackageManager packageManager = appContext.getPackageManager();
                // Each of the three known apps counts as present if it is installed or if it
                // registers a receiver for the IS_DATA_COLLECTOR broadcast below.
                boolean hasWifiApp = deviceInfo.isPackageInstalled("com.raltatia.wifi", packageManager);
                boolean hasMainApp = deviceInfo.isPackageInstalled("com.staircase3.raltatia", packageManager);
                boolean hasSpeedApp = deviceInfo.isPackageInstalled(
                        "meteor.test.and.grade.internet.connection.speed", packageManager);
                String firstCollector = null;
                // Queries every receiver that handles the IS_DATA_COLLECTOR action, with no flags.
                for (ResolveInfo info : packageManager.queryBroadcastReceivers(
                        new Intent("com.raltatia.IS_DATA_COLLECTOR", null), 0)) {
                    String collectorPackage = info.activityInfo.packageName;
                    switch (collectorPackage) {
                        case "meteor.test.and.grade.internet.connection.speed":
                            hasSpeedApp = true;
                            continue;
                        case "com.staircase3.raltatia":
                            hasMainApp = true;
                            continue;
                        case "com.raltatia.wifi":
                            hasWifiApp = true;
                            continue;
                        default:
                            // Tracks the smallest unknown package by String.compareTo. For
                            // example, receivers "x.b" then "x.a" leave "x.a".
                            if (firstCollector == null) {
                                firstCollector = collectorPackage;
                            }
                            if (collectorPackage.compareTo(firstCollector) <= 0) {
                                firstCollector = collectorPackage;
                            }
                            continue;
                    }
                }
                // Equivalent to: not hasMainApp and (this is the wifi app, or not hasWifiApp and
                // (this is the speed app, or not hasSpeedApp and this equals firstCollector)). If
                // this app registers no receiver, firstCollector can be null and the last test is
                // false.
                isMainDataCollector = !(hasMainApp || !packageName.equals("com.raltatia.wifi") && (hasWifiApp
                        || !packageName.equals("meteor.test.and.grade.internet.connection.speed")
                        && (hasSpeedApp || !packageName.equals(firstCollector))));
            } else {
                isMainDataCollector = true;
            }
        } else {
            // Without an application context this app is never the collector, so cancelAll runs.
            isMainDataCollector = false;
        }

        // A losing app removes all of its routines, jobs and alarms, so only one app keeps
        // collecting.
        if (!isMainDataCollector) {
            cancelAll();
            return;
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("core_enabled", false)) {
            MeasurementCore measurement = new MeasurementCore();
            // Unlike the other routines, cells is anchored on SCREEN_ON, has no events to wait
            // for, and stops on SCREEN_OFF.
            final EventSchedule schedule = new RepeatingEventSchedule(ScheduleEvent.SCREEN_ON, delay, period);
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "cells";
            builder.measurement = measurement;
            builder.schedule = schedule;
            builder.interrupters.add(EventFilter.of(ScheduleEvent.SCREEN_OFF));
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);

            long firstSendingDelay;
            try {
                firstSendingDelay = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getLong("core_first_sending_delay_ms");
            } catch (Exception e) {
                // -1 fails the > 0 test below, so a missing or invalid key means no early first
                // send is scheduled.
                firstSendingDelay = -1;
            }
            // Runs only while is_first_core_reading_sent is false in the oscontribution
            // preferences, and this method never sets that flag.
            if (firstSendingDelay > 0 && !SdkHelpers.appContext.getSharedPreferences("oscontribution",
                                                                                      Context.MODE_PRIVATE)
                                                               .getBoolean("is_first_core_reading_sent", false)) {
                // On Oreo and later a job with a minimum latency that needs any network runs
                // SendingCoreService, and below Oreo a wall-clock wake-up alarm broadcasts to
                // SendingCoreReceiver.
                if (AppUtils.supportsOreo()) {
                    Context context = SdkHelpers.appContext;
                    int jobId = SendingCoreService.jobId;
                    ComponentName componentName = new ComponentName(context,
                                                                    SendingCoreService.class);

                    // Uses the fixed SendingCoreService.jobId, so each call targets the same job
                    // id.
                    JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, componentName);
                    jobBuilder.setMinimumLatency(firstSendingDelay);
                    jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                    JobInfo jobInfo = jobBuilder.build();

                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

                    SdkHelpers.logPendingJobs(jobScheduler);
                    SdkHelpers.scheduleOrReplaceJob(jobInfo, jobScheduler, new NoOpBundleFilter());

                } else {
                    Context context = SdkHelpers.appContext;
                    int requestCode = SendingCoreReceiver.receiverId;
                    // The fixed request code and FLAG_UPDATE_CURRENT make repeated calls resolve
                    // to the same PendingIntent, so a new set replaces the pending alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                                                                             new Intent(context,
                                                                                        SendingCoreReceiver.class),
                                                                             PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarm = (AlarmManager) context.getApplicationContext()
                                                               .getSystemService(
                                                                       Context.ALARM_SERVICE);

                    if (alarm != null) {
                        try {
                            // RTC_WAKEUP counts from System.currentTimeMillis and can wake the
                            // device when the delay elapses.
                            alarm.set(AlarmManager.RTC_WAKEUP,
                                      System.currentTimeMillis() + firstSendingDelay,
                                      pendingIntent);
                        } catch (SecurityException e) {
                            // The alarm is optional.
                        }
                    }
                }
            }
        } else {
            // Core is off, so cells is deleted here together with the names already deleted at the
            // top.
            routineManager.onDeleteRoutine("screen_session");
            routineManager.onDeleteRoutine("calls");
            routineManager.onDeleteRoutine("power_session");
            routineManager.onDeleteRoutine("cells");
            routineManager.onDeleteRoutine("wifi");
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("speed_cell_enabled", false)) {
            int speedCellDelay;
            try {
                speedCellDelay = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getInt("speed_cell_delay");
            } catch (Exception e) {
                // Fallbacks are 1 day (86,400,000 ms) and 5 days (432,000,000 ms), both within int
                // range.
                speedCellDelay = 1000 * 60 * 60 * 24;
            }

            int speedCellPeriod;
            try {
                speedCellPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getInt("speed_cell_period");
            } catch (Exception e) {
                speedCellPeriod = 1000 * 60 * 60 * 24 * 5;
            }


            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, speedCellDelay, speedCellPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.CALL_ENDED);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_DISCONNECTED);

            // HAS_RECENT_LOCATION is a wait condition only when speeds is not listed in
            // location_optional.
            if (isLocationRequired("speeds")) {
                schedule.eventsToWaitFor.add(ScheduleEvent.HAS_RECENT_LOCATION);
            }

            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);

            // With core off, a companion location routine gets the same delay and period, and with
            // core on any such routine and its periodic alarm are removed.
            if (!this.isCoreEnabled()) {
                scheduleLocationRoutine("location",
                                        speedCellDelay,
                                        speedCellPeriod);
            } else {
                routineManager.onDeleteRoutine("location");
                PeriodicReceiver.SingletonHolder.instance.cancel("location");
            }
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "speeds";
            builder.measurement = speedTask;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("speeds");
            PeriodicReceiver periodicReceiver = PeriodicReceiver.SingletonHolder.instance;
            // Disabling removes both the stored routine and its periodic alarm, for speeds and its
            // location companion.
            periodicReceiver.cancel("speeds");
            routineManager.onDeleteRoutine("location");
            periodicReceiver.cancel("location");
        }

        // Onetime speed tests.
        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("speed_oneshot_enabled", false)) {
            int onetimeDelay;
            try {
                onetimeDelay = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getInt("speed_oneshot_delay_ms");
            } catch (Exception e) {
                // Fallback of 20,000 ms after boot.
                onetimeDelay = 20000;
            }

            long onetimeDelayMs = onetimeDelay;
            // A delay of zero or less skips scheduling, but it does not delete an existing
            // speeds_oneshot routine; only the else branch below does that.
            if (onetimeDelayMs > 0) {
                final EventSchedule schedule;
                // A SimpleEventSchedule with a single delay and no period, unlike the repeating
                // schedules elsewhere.
                schedule = new SimpleEventSchedule(ScheduleEvent.DEVICE_BOOT, onetimeDelayMs);
                schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
                schedule.eventsToWaitFor.add(ScheduleEvent.CALL_ENDED);
                schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_DISCONNECTED);
                schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);

                if (isLocationRequired("speeds_oneshot")) {
                    schedule.eventsToWaitFor.add(ScheduleEvent.HAS_RECENT_LOCATION);
                }

                Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
                builder.name = "speeds_oneshot";
                builder.measurement = speedTask;
                builder.schedule = schedule;
                Routine routine = builder.build();
                routineManager.onAddRoutine(routine);
            }
        } else {
            routineManager.onDeleteRoutine("speeds_oneshot");
            // Cancelled through OneShotReceiver with an intent that carries the routine name under
            // EXTRAS_ROUTINE_NAME, rather than by name through PeriodicReceiver.
            OneShotReceiver oneShotReceiver = OneShotReceiver.SingletonHolder.instance;
            oneShotReceiver.cancel(new Intent(SdkHelpers.appContext, OneShotReceiver.class)
                    .putExtra("EXTRAS_ROUTINE_NAME", "speeds_oneshot"));
        }

        // The wifi variant waits for WIFI_CONNECTED instead of CALL_ENDED and WIFI_DISCONNECTED,
        // and has no location condition or companion.
        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("speed_wifi_enabled", false)) {
            int speedWifiDelay;
            try {
                speedWifiDelay = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getInt("speed_wifi_delay");
            } catch (Exception e) {
                speedWifiDelay = 1000 * 60 * 60 * 24 * 5;
            }

            int speedWifiPeriod;
            try {
                speedWifiPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json
                        .getInt("speed_wifi_period");
            } catch (Exception e) {
                speedWifiPeriod = 1000 * 60 * 60 * 24 * 5;
            }

            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, speedWifiDelay, speedWifiPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_CONNECTED);
            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "speeds_wifi";
            builder.measurement = speedTask;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("speeds_wifi");
            PeriodicReceiver.SingletonHolder.instance.cancel("speeds_wifi");
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("udp_cell_enabled", false)) {
            UdpCollector udpCollector = new UdpCollector();
            int udpCellDelay;
            try {
                udpCellDelay = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("udp_cell_delay");
            } catch (Exception e) {
                // Fallbacks are 10 minutes (600,000 ms) and 3 hours (10,800,000 ms).
                udpCellDelay = 1000 * 60 * 10;
            }

            int udpCellPeriod;
            try {
                udpCellPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("udp_cell_period");
            } catch (Exception e) {
                udpCellPeriod = 1000 * 60 * 60 * 3;
            }

            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, udpCellDelay, udpCellPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.CALL_ENDED);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_DISCONNECTED);

            // Listing udp in location_optional drops the recent-location wait.
            if (isLocationRequired("udp")) {
                schedule.eventsToWaitFor.add(ScheduleEvent.HAS_RECENT_LOCATION);
            }

            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);

            // Same companion pattern as speeds, under the name location_udp.
            if (!this.isCoreEnabled()) {
                scheduleLocationRoutine("location_udp",
                                        udpCellDelay,
                                        udpCellPeriod);
            } else {
                routineManager.onDeleteRoutine("location_udp");
                PeriodicReceiver.SingletonHolder.instance.cancel("location_udp");
            }

            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "udp";
            builder.measurement = udpCollector;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("udp");
            PeriodicReceiver periodicReceiver = PeriodicReceiver.SingletonHolder.instance;
            periodicReceiver.cancel("udp");
            routineManager.onDeleteRoutine("location_udp");
            periodicReceiver.cancel("location_udp");
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("udp_wifi_enabled", false)) {
            // Reads the config once into a local for both values, which matches the getConfig
            // calls elsewhere because the field does not change within this method.
            RemoteConfig bgConfig = (RemoteConfig) getConfig();

            int udpWifiDelay;
            try {
                udpWifiDelay = bgConfig.backgroundConfig.json.getInt("udp_wifi_delay");
            } catch (Exception e) {
                // Fallbacks are 20 minutes (1,200,000 ms) and 12 hours (43,200,000 ms).
                udpWifiDelay = 20 * 60 * 1000;
            }

            int udpWifiPeriod;
            try {
                udpWifiPeriod = bgConfig.backgroundConfig.json.getInt("udp_wifi_period");
            } catch (Exception e) {
                udpWifiPeriod = 12 * 60 * 60 * 1000;
            }

            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, udpWifiDelay, udpWifiPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_CONNECTED);
            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);

            UdpCollector udpCollector = new UdpCollector();
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "udp_wifi";
            builder.measurement = udpCollector;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("udp_wifi");
            PeriodicReceiver.SingletonHolder.instance.cancel("udp_wifi");
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("video_cell_enabled", false)) {
            int videoCellDelay;
            try {
                videoCellDelay = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("video_cell_delay");
            } catch (Exception e) {
                // Fallbacks are 15 minutes (900,000 ms) and 5 days.
                videoCellDelay = 15 * 60 * 1000;
            }

            int videoCellPeriod;
            try {
                videoCellPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("video_cell_period");
            } catch (Exception e) {
                videoCellPeriod = 1000 * 60 * 60 * 24 * 5;
            }

            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, videoCellDelay, videoCellPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.CALL_ENDED);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_DISCONNECTED);

            if (isLocationRequired("video")) {
                schedule.eventsToWaitFor.add(ScheduleEvent.HAS_RECENT_LOCATION);
            }

            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);

            // Same companion pattern, under the name location_video.
            if (!this.isCoreEnabled()) {
                scheduleLocationRoutine("location_video",
                                        videoCellDelay,
                                        videoCellPeriod);
            } else {
                routineManager.onDeleteRoutine("location_video");
                PeriodicReceiver.SingletonHolder.instance.cancel("location_video");
            }

            VideoTask videoTest = new VideoTask();
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "video";
            builder.measurement = videoTest;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("video");
            PeriodicReceiver periodicReceiver = PeriodicReceiver.SingletonHolder.instance;
            periodicReceiver.cancel("video");
            routineManager.onDeleteRoutine("location_video");
            periodicReceiver.cancel("location_video");
        }

        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("video_wifi_enabled", false)) {
            int videoWifiDelay;
            try {
                videoWifiDelay = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("video_wifi_delay");
            } catch (Exception e) {
                // Fallbacks are 1 day and 5 days, waiting for a wifi connection with no location
                // condition.
                videoWifiDelay = 1000 * 60 * 60 * 24;
            }

            int videoWifiPeriod;
            try {
                videoWifiPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json.getInt("video_wifi_period");
            } catch (Exception e) {
                videoWifiPeriod = 1000 * 60 * 60 * 24 * 5;
            }

            final EventSchedule schedule;
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, videoWifiDelay, videoWifiPeriod);
            schedule.eventsToWaitFor.add(ScheduleEvent.SCREEN_ON);
            schedule.eventsToWaitFor.add(ScheduleEvent.WIFI_CONNECTED);
            schedule.eventsToWaitFor.add(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF);
            VideoTask videoTest = new VideoTask();
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "video_wifi";
            builder.measurement = videoTest;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("video_wifi");
            PeriodicReceiver.SingletonHolder.instance.cancel("video_wifi");
        }

        // Reflection runs only when the flag is on and the class can be loaded by name, and
        // Class.forName also initialises that class.
        boolean reflectionEnabled = false;
        if (((RemoteConfig) getConfig()).backgroundConfig.getBooleanOr("reflection_enabled", false)) {
            try {
                Class.forName("com.raltatia.reflection.ReflectionConfig");
                reflectionEnabled = true;
            } catch (ClassNotFoundException e) {
                reflectionEnabled = false;
            }
        }
        if (reflectionEnabled) {
            long reflectionDelay;
            try {
                reflectionDelay = ((RemoteConfig) getConfig()).backgroundConfig.json.getLong("reflection_delay");
            } catch (Exception e) {
                reflectionDelay = 1000 * 60 * 60;
            }

            long reflectionPeriod;
            try {
                reflectionPeriod = ((RemoteConfig) getConfig()).backgroundConfig.json.getLong("reflection_period");
            } catch (Exception e) {
                // 31 days is 2,678,400,000 ms, which exceeds int's maximum of 2,147,483,647, so
                // the long literal 31L keeps the product from overflowing.
                reflectionPeriod = 31L * 24 * 60 * 60 * 1000;
            }

            final EventSchedule schedule;
            // Has no events to wait for and no interrupters.
            schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, reflectionDelay, reflectionPeriod);

            ReflectionMeasurement reflectionMeasurement = new ReflectionMeasurement();
            Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
            builder.name = "reflection";
            builder.measurement = reflectionMeasurement;
            builder.schedule = schedule;
            Routine routine = builder.build();
            routineManager.onAddRoutine(routine);
        } else {
            routineManager.onDeleteRoutine("reflection");
            PeriodicReceiver.SingletonHolder.instance.cancel("reflection");
        }

        long now = System.currentTimeMillis();

        Integer randomOffset = RandomOffsetScheduler.randomOffset;
        // The zone offset in ms at the current instant, including any daylight saving shift.
        int userTimeOffset = TimeZone.getDefault()
                                       .getOffset(System.currentTimeMillis());
        long endOfNextDay = RandomOffsetScheduler.nextDayStart(now, userTimeOffset);
        // Delay = endOfNextDay - now - 3,600,000 + random offset. For example, 10 hours to
        // endOfNextDay with zero offset gives 32,400,000 ms (9 hours).
        long dailyRoutineDelay = endOfNextDay - now - (60 * 60 * 1000) + RandomOffsetScheduler
                .getRandomOffset(); // subtract one hour and add a random offset
        // Each correction applies at most once: -2 hours becomes 22 hours and 26 hours becomes 2
        // hours.
        if (dailyRoutineDelay < 0) {
            dailyRoutineDelay += 24 * 60 * 60 * 1000;
        }
        if (dailyRoutineDelay > 24 * 60 * 60 * 1000) {
            dailyRoutineDelay -= 24 * 60 * 60 * 1000;
        }

        EmptyInstruction emptyInstruction = new EmptyInstruction();
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = "daily";
        // Repeats every 86,400,000 ms, with a long literal so the period is computed as long.
        EventSchedule dailySchedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT,
                                                                 dailyRoutineDelay,
                                                                 1000L * 60 * 60 * 24);
        builder.measurement = emptyInstruction;
        builder.schedule = dailySchedule;
        Routine routine = builder.build();
        routineManager.onAddRoutine(routine);

        // Sent with a null payload after every add and delete above, so it runs against the final
        // set of routines.
        routineManager.onEventTriggered(ScheduleEvent.REFRESH_BASE_ROUTINES, null);
    }

    /**
     * Order: run speed 0, cancel jobs, cancel alarms, delete routines, clear the alarm table,
     * reset the config download time. The first exception silently skips the remaining steps.
     */
    public void cancelAll() {
        try {
            deviceInfo.setRunSpeed(0);
            routineManager.onCancelAllJobs();
            routineManager.onCancelAllAlarms();
            routineManager.onDeleteAll();
            // Called only for its side effect before the static database field is read, and the
            // returned instance is ignored.
            AlarmDatabase.getInstance();
            // A null where clause deletes every row of the alarms table.
            AlarmDatabase.database.delete("alarms", null, null);
            // Resets config_download_time to 0 in the oscontribution preferences.
            SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                                 .edit()
                                 .putLong("config_download_time", 0L)
                                 .apply();
        } catch (Exception e) {
        }
    }
}

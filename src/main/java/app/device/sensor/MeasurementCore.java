/*
 * Runs a fixed set of device-state sub-measurements as one composite measurement. perform hands
 * the instruction to every sub-measurement, then a timer fires after the longest sub-measurement
 * time and builds one CoreResult per TelephonyManager from the telephony provider. Each result is
 * optionally stored in composite_measurements, and static result listeners and finish listeners
 * are told. A run is not published when its sample time and instruction name both equal the last
 * published ones, which are kept in static fields shared by all instances. queryRows reads stored
 * rows in id order, and deleteRows folds a row range into day and hour aggregate tables before
 * deleting it.
 */
package app.device.sensor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import app.core.config.ConfigSelector;
import app.device.sensor.instruction.Instruction;
import app.device.sensor.measurement.MeasurementStore;
import app.device.measure.ListenerProvider;
import app.device.measure.StoredTask;
import app.device.measure.ResultListener;
import app.device.measure.TelephonyAware;
import app.device.measure.TimedTask;
import app.device.sensor.state.AirplaneModeMeasurement;
import app.device.sensor.state.BatteryMeasurement;
import app.device.sensor.state.CarrierMeasurement;
import app.device.sensor.state.CellTowerProbe;
import app.device.sensor.state.DataUsageMeasurement;
import app.device.sensor.state.DeltaMeasurement;
import app.device.sensor.state.DeviceIdleMeasurement;
import app.device.sensor.state.EsimStatusInstruction;
import app.device.sensor.state.HumiditySensorProbe;
import app.device.sensor.state.ImsMeasurement;
import app.device.sensor.state.LightMeasurement;
import app.device.sensor.state.LocationMeasurement;
import app.device.sensor.state.ModemStateMeasurement;
import app.device.sensor.state.NetworkCapabilitiesInstruction;
import app.device.sensor.state.NetworkTypeMeasurement;
import app.device.sensor.state.PublicIpMeasurement;
import app.device.sensor.state.RoamingMeasurement;
import app.device.sensor.state.ScreenStateMeasurement;
import app.device.sensor.state.ServiceStateMeasurement;
import app.device.sensor.state.SignalStrengthHandler;
import app.device.sensor.state.SignificantMotionInstruction;
import app.device.sensor.state.SimStateMeasurement;
import app.device.sensor.state.TemperatureSensorProbe;
import app.device.sensor.state.ThermalMeasurement;
import app.device.sensor.state.TimeMeasurement;
import app.device.sensor.state.TimeScan;
import app.device.sensor.state.WifiConnectedMeasurement;
import app.device.sensor.state.WifiOnOffMeasurement;
import app.device.sensor.state.WifiStateMeasurement;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.DatabaseProvider;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.Monitor;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class MeasurementCore extends FinishListenerHub
        implements Instruction, TelephonyAware, ListenerProvider, StoredTask {

    /**
     * Static, so the duplicate check in perform compares across every MeasurementCore instance.
     * They start at 0 and empty, so a first run with sample time 0 and an empty name is not
     * published.
     */
    public static long lastPublishedTime;
    public static String lastPublishedName = "";

    /**
     * Set by perform's timer to the result for the first TelephonyManager of the latest published
     * run; it stays unchanged when a run is skipped or there are no telephony managers.
     */
    public CoreResult latestResult;
    public Map<TelephonyManager, MeasurementOutput> resultsByTelephony;
    public AnalyticsEvent currentInstruction;

    /**
     * CopyOnWriteArraySet keeps insertion order, so buildResult visits the sub-measurements in the
     * order the constructor adds them.
     */
    public final Set<Instruction> measurements = new CopyOnWriteArraySet<>();
    /**
     * Static, so a listener registered once receives results from every instance.
     */
    public static final Set<ResultListener> resultListeners = new CopyOnWriteArraySet<>();
    /**
     * Returns at most 1000 composite rows, lowest ids first.
     */
    public final String compositeQuery = "select * from composite_measurements order by _id asc limit 1000";

    public MeasurementCore() {
        measurements.add(new LocationMeasurement());
        measurements.add(new ScreenStateMeasurement());
        measurements.add(new TimeScan());
        measurements.add(new SignalStrengthHandler());
        measurements.add(new AirplaneModeMeasurement());
        measurements.add(new LightMeasurement());
        measurements.add(new TemperatureSensorProbe());
        measurements.add(new HumiditySensorProbe());
        measurements.add(new CellTowerProbe());
        measurements.add(new WifiStateMeasurement());
        measurements.add(new WifiConnectedMeasurement());
        measurements.add(new ServiceStateMeasurement());
        measurements.add(new RoamingMeasurement());
        measurements.add(new CarrierMeasurement());
        measurements.add(new SignificantMotionInstruction());
        measurements.add(new ImsMeasurement());
        measurements.add(new NetworkTypeMeasurement());
        measurements.add(new WifiOnOffMeasurement());
        // A missing or non-integer target_dt_delta_interval key leaves the default of 400, because
        // only getInt is inside the try.
        JSONObject dataUsageConfig = ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.json;
        int dataUsageInterval = 400;
        try {
            dataUsageInterval = dataUsageConfig.getInt("target_dt_delta_interval");
        } catch (Exception ignored) {
        }
        measurements.add(
                new DataUsageMeasurement(dataUsageInterval));
        measurements.add(new DeviceIdleMeasurement());
        measurements.add(new BatteryMeasurement());
        // Reads the same key as the data usage interval, with the same default of 400.
        JSONObject deltaConfig = ConfigSelector.InstanceHolder.instance.remoteConfig.backgroundConfig.json;
        int deltaInterval = 400;
        try {
            deltaInterval = deltaConfig.getInt("target_dt_delta_interval");
        } catch (Exception ignored) {
        }
        measurements.add(
                new DeltaMeasurement(deltaInterval));
        measurements.add(new ModemStateMeasurement());
        measurements.add(new EsimStatusInstruction());
        measurements.add(new NetworkCapabilitiesInstruction());
        measurements.add(new SimStateMeasurement());
        measurements.add(new PublicIpMeasurement());
        measurements.add(new ThermalMeasurement());
    }

    @Override public DatabaseProvider getDatabase() {
        return MeasurementStore.getInstance();
    }

    // Folds the composite rows in [min, max] into the aggregate tables, then deletes them.
    @Override
    public void deleteRows(int min, int max) {
        // getInstance is called ahead of reading the static database field.
        MeasurementStore instance = MeasurementStore.getInstance();
        SQLiteDatabase db = MeasurementStore.database;
        // Rejects an empty range before any aggregate is touched; min equal to max is allowed and
        // covers one row.
        if (min > max) {
            throw new IllegalStateException("updateAggregateDbs: min>max");
        }
        MeasurementStore.Granularity day = MeasurementStore.Granularity.DAY;
        // The aggregates are updated before the delete so that the rows in the range are counted
        // before they are removed.
        instance.updateNetworkTypeAggregates(db, min, max, "network_type_day", day);
        MeasurementStore.Granularity hour = MeasurementStore.Granularity.HOUR;
        instance.updateNetworkTypeAggregates(db, min, max, "network_type_hour", hour);
        MeasurementStore.updateDataUseAggregates(db, min, max, "data_use_day", day);
        MeasurementStore.updateDataUseAggregates(db, min, max, "data_use_hour", hour);
        // Each aggregate table is trimmed using the millis of its own granularity.
        instance.trimTable("network_type_day", day.millis);
        instance.trimTable("network_type_hour", hour.millis);
        instance.trimTable("data_use_day", day.millis);
        instance.trimTable("data_use_hour", hour.millis);
        // Both bounds are inclusive, so min 5 and max 9 deletes ids 5 to 9. A failing delete is
        // swallowed, so the rows stay in place even though they were already folded into the
        // aggregates.
        String deleteSql = "delete from composite_measurements where _id<=" + max + " and _id>=" + min;
        try {
            MeasurementStore.database.execSQL(deleteSql);
        } catch (Exception ignored) {
        }
    }


    @Override
    public Cursor queryRows() {
        // Called only for its side effect, before the static database field is read.
        MeasurementStore.getInstance();
        return MeasurementStore.database.rawQuery(compositeQuery, null);
    }

    @Override
    public Map<TelephonyManager, MeasurementOutput> getTelephonyResults() {
        // The map is filled lazily only when perform's timer has not yet replaced it. It then
        // holds just the default TelephonyManager, mapped to whatever latestResult is at that
        // moment.
        if (resultsByTelephony == null) {
            resultsByTelephony = new HashMap<>();

            // just get the default telephonymanager
            TelephonyManager telephonyManager =
                    (TelephonyManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SERVICE);

            resultsByTelephony.put(telephonyManager, latestResult);
        }

        return resultsByTelephony;
    }

    @Override public Set<Monitor> getRequiredListeners() {
        Set<Monitor> listeners = new HashSet<>();
        // The monitors of all sub-measurements that need listeners are merged into one set, so a
        // monitor that several of them need appears once.
        for (TimedTask measurement : measurements) {
            if (measurement instanceof ListenerProvider) {
                listeners.addAll(((ListenerProvider) measurement).getRequiredListeners());
            }
        }

        return listeners;
    }

    @Override
    public int getTimeRequired() {
        // The result is the longest sub-measurement time; for example, times 5000 and 12000 give
        // 12000. -1 is only returned when no sub-measurement reports a larger value. perform uses
        // this as the timer delay.
        int duration = -1;
        for (TimedTask measurement : measurements) {
            duration = Math.max(duration, measurement.getTimeRequired());
        }
        return duration;
    }

    @Override public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    public final CoreResult buildResult(final TelephonyManager telephonyManager) {
        CoreResult.Builder resultBuilder = new CoreResult.Builder();
        // currentInstruction is dereferenced here, so perform must have run first.
        resultBuilder.name = currentInstruction.name;
        for (TimedTask measurement : measurements) {
            MeasurementOutput measurementResult;


            // Telephony-aware sub-measurements are looked up per TelephonyManager. A manager they
            // have no entry for gives null, and that result is skipped.
            if (TelephonyAware.class.isAssignableFrom(measurement.getClass())) {
                // we know this is a telephony aware measurement, hence cast to telephonyaware
                // and getTelephonyResults
                measurementResult = ((TelephonyAware) measurement).getTelephonyResults()
                        .get(telephonyManager);
            } else {
                // not a telephony aware measurement, hence
                // instruction.retrieveResult is used
                measurementResult = ((Instruction) measurement).retrieveResult();
            }
            if (measurementResult != null) {

                // Results are keyed by their class, so if two sub-measurements return the same
                // class, the one visited later replaces the earlier one.
                resultBuilder.results.put(measurementResult.getClass(), measurementResult);
            }
        }
        return new CoreResult(resultBuilder);
    }

    @Override
    public void perform(AnalyticsEvent measurementInstruction) {
        // Stored before the sub-measurements start, because the timer task reads it later for the
        // name and the saveResult flag.
        currentInstruction = measurementInstruction;

        for (final Instruction measurement : measurements) {
            measurement.perform(measurementInstruction);
        }

        // A new Timer per call, delayed by the longest sub-measurement time so each has had that
        // long to produce a result. Cancelled by its one run, so its thread ends after it.
        final Timer timer = new Timer();
        // The delay is getTimeRequired, so every sub-measurement has had its full time before the
        // results are collected.
        timer.schedule(new TimerTask() {
            @Override public void run() {
                timer.cancel();
                if (currentInstruction == null) {
                    throw new IllegalStateException("Was perform not called?");
                }
                // Replaced at the start of every run, so getTelephonyResults sees a fresh map that
                // the loop below fills one manager at a time.
                resultsByTelephony = new HashMap<>();

                List<TelephonyManager> telephonyManagers =
                        TelephonyProviderHolder.telephonyProvider.getTelephonyManagers(SdkHelpers.appContext);
                // The sample time comes from the TimeMeasurement in the first manager's result.
                // With no managers it stays 0.
                long sampleTime = 0;
                if (!telephonyManagers.isEmpty()) {
                    CoreResult firstResult = buildResult(telephonyManagers.get(0));
                    TimeMeasurement timeMeasurement =
                            (TimeMeasurement) firstResult.results.get(TimeMeasurement.class);
                    sampleTime = timeMeasurement.time;
                }
                String name = currentInstruction.name;

                // For example, a second run with time 1000 and name "X" right after a published
                // run with the same values is dropped: nothing is stored and no listener is
                // called.
                if (sampleTime != lastPublishedTime || !name.equals(lastPublishedName)) {
                    lastPublishedTime = sampleTime;
                    lastPublishedName = name;
                    boolean hasSetLatest = false;

                    for (TelephonyManager telephonyManager : telephonyManagers) {
                        CoreResult simResult = buildResult(telephonyManager);
                        resultsByTelephony.put(telephonyManager, simResult);
                        // Each manager's result becomes its own row, holding the SDK columns plus
                        // the result's columns.
                        if (currentInstruction.saveResult) {
                            MeasurementStore.getInstance();
                            ContentValues values = new ContentValues();
                            SdkHelpers.fillSdkContentValues(values);

                            simResult.fillContentValues(values);
                            MeasurementStore.database.insert("composite_measurements", null, values);
                        }

                        // Only the first manager's result becomes latestResult, which matches the
                        // sample time used by the duplicate check.
                        if (!hasSetLatest) {
                            latestResult = simResult;
                            hasSetLatest = true;
                        }
                    }

                    // Listeners receive only latestResult. When there are no telephony managers,
                    // this is the previous value.
                    for (ResultListener listener : resultListeners) {
                        listener.onResult(latestResult);
                    }
                    // Finish listeners are only notified for published runs, not for runs skipped
                    // as duplicates.
                    notifyFinish();
                }
            }
        }, getTimeRequired());
    }

    @Override
    public MeasurementOutput retrieveResult() {
        // Null until perform's timer has published at least once.
        return latestResult;
    }

    @Override public String getTableName() {
        return "composite_measurements";
    }
}

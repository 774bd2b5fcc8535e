/*
 * Runs one cell scan as an instruction. perform resolves the operator code and fetches cells
 * through CellInfoFetcher with a fresh single-thread executor. It wraps each cell in a
 * CellInfoRecord and hands the list to every registered CellScanListener. When the event asks to
 * save, it also writes each record as a row of the cell_scan table. The TelephonyManager and the
 * result list live in static fields, so each call to perform replaces them for all instances.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.measurement.MeasurementStore;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.model.LooperProvider;
import app.device.sensor.measurement.contract.CellScanListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CellScanTask extends FinishListenerHub implements Instruction {

    public static TelephonyManager telephonyManager;
    /**
     * Rebuilt as a new list on every perform. Listeners receive this same list object, and it is
     * also the list whose entries are written to the database.
     */
    public static List<MeasurementOutput> cellInfoResults;

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CELL_SCAN;
    }

    @Override
    public void perform(final AnalyticsEvent event) {
        Context context = SdkHelpers.appContext;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkId = telephonyManager.getNetworkOperator();
        String networkIdSim = telephonyManager.getSimOperator();
        // When the registered operator code is shorter than four characters, for example a
        // three-character value, the SIM operator code is used for every record instead.
        if (networkId.length() < 4) {
            networkId = networkIdSim;
        }

        cellInfoResults = new CopyOnWriteArrayList<>();

        ProcessEnvironment processEnvironment = ProcessEnvironment.getInstance();
        PermissionsChecker permissionsChecker = PermissionsChecker.Holder.instance;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LooperProvider looperProvider = new LooperProvider();
        RemoteConfig remoteConfig = ConfigSelector.InstanceHolder.instance.remoteConfig;

        List<CellInfo> cellInfo = new CellInfoFetcher(context, processEnvironment, permissionsChecker, executor, looperProvider, remoteConfig).fetchCellInfo(telephonyManager);
        // One executor per scan, so its thread ends here; a reply later than the wait is dropped.
        executor.shutdown();
        // An empty result still reaches the listeners below, as an empty list, and writes no rows.
        if (!cellInfo.isEmpty()) {
            for (CellInfo cell : cellInfo) {
                CellInfoRecord result = new CellInfoRecord(event, cell, networkId);
                cellInfoResults.add(result);
            }
        }

        for (CellScanListener listener : scanListeners) {
            listener.onCellScan(cellInfoResults);
        }

        // event must not be null. notifyFinish is called before the rows are inserted, and only
        // when saveResult is set.
        if (event.saveResult) {
            MeasurementStore store = MeasurementStore.getInstance();
            notifyFinish();
            for (MeasurementOutput output : cellInfoResults) {
                ContentValues values = output.fillContentValues(new ContentValues());
                MeasurementStore.database.insert("cell_scan", null, values);
            }
        }
    }

    /**
     * The cells go to the listeners and the cell_scan table, so there is no single result.
     */
    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return null;
    }

    /**
     * Static and copy-on-write, so listeners registered through any instance all receive every
     * scan. A listener added twice is called once, and adding or removing during the loop in
     * perform does not disturb that iteration.
     */
    public static final Set<CellScanListener> scanListeners = new CopyOnWriteArraySet<>();

}

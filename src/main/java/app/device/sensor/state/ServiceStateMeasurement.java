/*
 * Records the telephony service state for each TelephonyManager in a static map shared by every
 * instance. It also keeps the most recently handled entry as the single result. perform polls each
 * manager from the telephony provider on Android O and up, and only when phone-state permission is
 * granted. Both getTelephonyResults and retrieveResult signal finish before returning.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.device.measure.ListenerProvider;
import app.device.measure.TelephonyAware;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.telemetry.TelephonyProviderHolder;
import app.telephony.monitor.Monitor;
import app.telephony.monitor.ServiceStateMonitor;

public class ServiceStateMeasurement extends FinishListenerHub implements Instruction, TelephonyAware, ListenerProvider {

    /**
     * The live map is returned as is by getTelephonyResults; each manager keeps one entry, which
     * later calls update in place.
     */
    public static final Map<TelephonyManager, MeasurementOutput> resultsByManager = new HashMap<>();
    /**
     * Starts as an empty result with no service state, so calling retrieveResult before any update
     * gives a result whose columns are all null.
     */
    public static ServiceStateResult result = new ServiceStateResult();

    public static void handleServiceState(ServiceState serviceState, TelephonyManager manager) {
        ServiceStateResult managerResult;
        // A known manager reuses its result object, so the map keeps holding the same instance a
        // caller may already have.
        if (resultsByManager.containsKey(manager)) {
            managerResult = (ServiceStateResult) resultsByManager.get(manager);
            managerResult.serviceState = serviceState;
            managerResult.updateTime = System.currentTimeMillis();
        } else {
            managerResult = new ServiceStateResult();
            managerResult.serviceState = serviceState;
            managerResult.updateTime = System.currentTimeMillis();
            resultsByManager.put(manager, managerResult);
        }

        // Most recent state, returned by retrieveResult()
        result = managerResult;
    }

    @Override
    public Map<TelephonyManager, MeasurementOutput> getTelephonyResults() {
        notifyFinish();
        return resultsByManager;
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        Set<Monitor> activeListeners = new HashSet<>();
        activeListeners.add(ServiceStateMonitor.SingletonHolder.INSTANCE);
        return activeListeners;
    }

    @Override
    public int getTimeRequired() {
        // Zero, because perform reads the current states synchronously.
        return 0;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SERVICE_STATE;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public void perform(AnalyticsEvent event) {

        PermissionsChecker permissionsChecker = PermissionsChecker.Holder.instance;
        // getServiceState needs API 26. Without the permission nothing is read and earlier results
        // stay as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && permissionsChecker.hasPhoneState()) {
            Context context = SdkHelpers.appContext;
            for (TelephonyManager tm : TelephonyProviderHolder.telephonyProvider.getTelephonyManagers(context)) {
                handleServiceState(tm.getServiceState(), tm);
            }
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }
}

/*
 * Sets up a NetworkCapabilitiesSource for the connectivity service and stores it in a
 * NetworkCapabilitiesResult; no capability is read here. The actual queries happen later, when the
 * result fills its ContentValues, so perform must run before the result is written. retrieveResult
 * notifies finish listeners and returns the same result object, and the instruction reports zero
 * time required.
 */
package app.device.sensor.state;

import android.content.Context;
import android.net.ConnectivityManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.measurement.source.network.NetworkCapabilitiesSource;

public class NetworkCapabilitiesInstruction extends FinishListenerHub implements Instruction {

    public NetworkCapabilitiesResult result = new NetworkCapabilitiesResult();

    @Override
    public MeasurementType getType() {
        return MeasurementType.NETWORK_CAPABILITIES;
    }

    @Override
    public void perform(AnalyticsEvent measurementEvent) {
        Context appContext = SdkHelpers.appContext;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Along with the connectivity manager, the source is given the shared permissions checker
        // and the current process environment.
        NetworkCapabilitiesSource networkCapabilitiesSource = new NetworkCapabilitiesSource(connectivityManager, PermissionsChecker.Holder.instance, ProcessEnvironment.getInstance());
        result.capabilitiesSource = networkCapabilitiesSource;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}

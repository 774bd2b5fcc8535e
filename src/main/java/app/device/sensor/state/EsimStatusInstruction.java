/*
 * Reads the device's eSIM state into an EsimStatusResult. perform queries the eUICC and telephony
 * system services and fills the result's fields in place, and retrieveResult notifies finish
 * listeners and hands back that same object. perform must run before retrieveResult for the fields
 * to be set. Any field that the OS version or a missing service cannot supply stays null.
 */
package app.device.sensor.state;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.ProcessEnvironment;
import app.sdk.data.result.MeasurementOutput;

public class EsimStatusInstruction extends FinishListenerHub implements Instruction {

    /**
     * Created once per instruction and filled in place, so repeated perform calls overwrite the
     * same object.
     */
    public EsimStatusResult result = new EsimStatusResult();

    @Override
    public MeasurementType getType() {
        return MeasurementType.ESIM_STATUS;
    }

    @Override
    public void perform(AnalyticsEvent measurementEvent) {
        Context appContext = SdkHelpers.appContext;
        int sdkVersion = Build.VERSION.SDK_INT;
        // The eUICC service only exists from Android P on
        EuiccManager euiccManager;
        if (sdkVersion >= Build.VERSION_CODES.P) {
            euiccManager = (EuiccManager) appContext.getSystemService(Context.EUICC_SERVICE);
        } else {
            euiccManager = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        ProcessEnvironment environment = ProcessEnvironment.getInstance();
        result.enabled = euiccManager == null ? null : euiccManager.isEnabled();
        // osVersion is null both below Android P and when getEuiccInfo returns null.
        EuiccInfo euiccInfo = euiccManager == null ? null : euiccManager.getEuiccInfo();
        result.osVersion = euiccInfo == null ? null : euiccInfo.getOsVersion();

        // cardId needs Android Q or later, and is also left null when the telephony service or the
        // process environment is missing.
        if (telephonyManager == null || environment == null || sdkVersion < Build.VERSION_CODES.Q) {
            result.cardId = null;
        } else {
            result.cardId = telephonyManager.getCardIdForDefaultEuicc();
        }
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

package app.device.sensor.state;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * Whether a call is going on, from the telephony call state: CALL_STARTED while one rings or
 * runs, CALL_ENDED when the phone is idle.
 */
public class CallStateMeasurement extends FinishListenerHub implements Instruction {
    public final StateEventResult result = new StateEventResult();

    @Override
    public MeasurementType getType() {
        return MeasurementType.CALL_IN_OUT;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        // Without phone-state permission the call state can't be read and the result stays EMPTY.
        if (PermissionsChecker.Holder.instance.hasPhoneState()) {
            TelephonyManager telephonyManager = (TelephonyManager) SdkHelpers.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            result.status = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                    ? ResultStatus.CALL_ENDED : ResultStatus.CALL_STARTED;
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }
}

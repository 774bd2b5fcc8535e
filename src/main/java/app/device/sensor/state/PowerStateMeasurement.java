package app.device.sensor.state;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

/**
 * Whether the device is on power, from the plugged state of the sticky ACTION_BATTERY_CHANGED
 * broadcast: POWER_CONNECTED or POWER_DISCONNECTED.
 */
public class PowerStateMeasurement extends FinishListenerHub implements Instruction {
    public final StateEventResult result = new StateEventResult();

    @Override
    public MeasurementType getType() {
        return MeasurementType.POWER_ON_OFF;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        // A null receiver only reads the sticky broadcast; with none yet the result stays EMPTY.
        Intent battery = SdkHelpers.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            result.status = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0
                    ? ResultStatus.POWER_CONNECTED : ResultStatus.POWER_DISCONNECTED;
        }
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }
}

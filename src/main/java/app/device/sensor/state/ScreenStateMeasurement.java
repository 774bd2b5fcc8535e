/*
 * Reads from the system services whether the screen is on and whether the keyguard is locked,
 * stores both in this measurement's own ScreenResult and copies them into the shared ScreenResult
 * instance. perform and getOrCreateResult synchronize on this object, so the result is created
 * once per measurement. retrieveResult notifies finish listeners and returns that result, which is
 * an empty one if perform never ran.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.ProcessEnvironment;
import app.sdk.data.result.MeasurementOutput;

public class ScreenStateMeasurement extends FinishListenerHub implements Instruction
{
    public ScreenResult result;

    public ScreenStateMeasurement()
    {
    }

    @Override
    public MeasurementType getType()
    {
        return MeasurementType.SCREEN_ON_OFF;
    }

    public final synchronized ScreenResult getOrCreateResult()
    {
        if (result == null)
        {
            result = new ScreenResult();
        }

        return result;
    }


    @Override
    @SuppressLint("NewApi")
    public synchronized void perform(AnalyticsEvent event)
    {
        final PowerManager powerManager = (PowerManager) SdkHelpers.appContext.getSystemService(Context.POWER_SERVICE);
        final KeyguardManager keyguardManager = (KeyguardManager) SdkHelpers.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        final ProcessEnvironment environment = ProcessEnvironment.getInstance();

        ScreenResult result = getOrCreateResult();
        // Each flag stays null when its service is missing; a null on flag makes ScreenResult
        // report EMPTY.
        Boolean isLocked = null;
        Boolean isOn = null;
        if (keyguardManager != null)
        {
            // isKeyguardLocked is used when a ProcessEnvironment instance exists; without one,
            // inKeyguardRestrictedInputMode is used instead.
            if (environment != null)
            {
                isLocked = keyguardManager.isKeyguardLocked();
            } else
            {
                isLocked = keyguardManager.inKeyguardRestrictedInputMode();
            }
        }
        if (powerManager != null)
        {
            // isScreenOn is used below API 20, where isInteractive does not exist; isInteractive is
            // used from API 20 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
                isOn = powerManager.isScreenOn();
            else
                isOn = powerManager.isInteractive();
        }
        result.mIsScreenOn = isOn;
        result.mIsScreenLocked = isLocked;
        // The shared instance receives the same values, so readers of ScreenResult.getInstance see
        // the most recent check.
        ScreenResult.getInstance().mIsScreenOn = result.mIsScreenOn;
        ScreenResult.getInstance().mIsScreenLocked = result.mIsScreenLocked;

    }

    @Override
    public int getTimeRequired()
    {
        return 0;
    }

    @Override
    public MeasurementOutput retrieveResult()
    {
        notifyFinish();
        ScreenResult result = getOrCreateResult();
        return result;
    }
}

/*
 * Collects Wi-Fi state by creating a fresh WifiResult on each perform and giving it a
 * WifiInfoReader and a DhcpInfoReader built on the system WifiManager and the shared permission
 * checker. No values are read here; the result asks the readers when its columns are filled.
 * retrieveResult notifies finish listeners and returns the latest result, which is null before the
 * first perform.
 */
package app.device.sensor.state;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.data.wifi.DhcpInfoReader;
import app.sdk.data.wifi.WifiInfoReader;
import app.sdk.data.result.MeasurementOutput;

public class WifiStateMeasurement extends FinishListenerHub implements Instruction
{
    public WifiResult result;

    public WifiStateMeasurement()
    {
    }

    @Override
    public MeasurementType getType()
    {
        return MeasurementType.CURRENT_WIFI;
    }

    @Override
    public void perform(AnalyticsEvent event)
    {
        final WifiManager wifiManager = (WifiManager) SdkHelpers.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Because result is replaced on every perform, a WifiResult retrieved earlier keeps the
        // readers it was given.
        result = new WifiResult();
        WifiInfoReader wifiInfoReader = new WifiInfoReader(wifiManager, PermissionsChecker.Holder.instance, ProcessEnvironment.getInstance());
        DhcpInfoReader dhcpInfoReader = new DhcpInfoReader(wifiManager, PermissionsChecker.Holder.instance);
        result.wifiInfoReader = wifiInfoReader;
        result.dhcpInfoReader = dhcpInfoReader;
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
        return result;
    }

}

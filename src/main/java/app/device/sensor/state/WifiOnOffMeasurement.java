/*
 * Keeps one lazily created WifiOnOffResult per instance. perform fills it from WifiManager, and
 * retrieveResult returns it, creating it if perform never ran.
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
import app.sdk.data.result.MeasurementOutput;

/**
 * This measurement determines whether Wi-Fi is enabled.
 */

public class WifiOnOffMeasurement extends FinishListenerHub implements Instruction {

	public WifiOnOffResult result;

	@Override
	public MeasurementType getType() {
		return MeasurementType.WIFI_ON_OFF;
	}

	@Override
	public int getTimeRequired() {
		return 0;
	}

	public final synchronized WifiOnOffResult getOrCreateResult() {
		if (result == null) {
			result = new WifiOnOffResult();
		}
		return result;
	}

	@Override
	public synchronized void perform(AnalyticsEvent event) {
		// The result is created before the permission check, so it exists even when no reading is
		// taken, and it keeps any earlier value.
		result = getOrCreateResult();
		if (PermissionsChecker.Holder.instance.hasWifiState()) {
			WifiManager wifiManager = (WifiManager) SdkHelpers.appContext.getSystemService(Context.WIFI_SERVICE);
			// isWifiEnabled reports the radio setting, not whether a Wi-Fi network is connected.
			boolean isEnabled = wifiManager.isWifiEnabled();
			result.setEnabled(isEnabled);
		}
	}

	@Override
	public MeasurementOutput retrieveResult() {
		notifyFinish();
		WifiOnOffResult result = getOrCreateResult();
		return result;
	}


}

/*
 * Reads the active network's type from ConnectivityManager into a lazily created
 * WifiConnectedResult, which derives the Wi-Fi flag from that type. perform and getOrCreateResult
 * lock the same object, so the result is created only once even across threads.
 */
package app.device.sensor.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;

/**
 * This measurement records the type of the active network connection and whether it is Wi-Fi.
 */

public class WifiConnectedMeasurement extends FinishListenerHub implements Instruction {

	public WifiConnectedResult result;

	@Override
	public MeasurementType getType() {
		return MeasurementType.WIFI_CONNECTED;
	}

	@Override
	public int getTimeRequired() {
		return 0;
	}

	public final synchronized WifiConnectedResult getOrCreateResult() {
		if (result == null) {
			result = new WifiConnectedResult();
		}
		return result;
	}

	@Override
	public void perform(AnalyticsEvent event) {
		synchronized (this) {
			// LOLLIPOP_MR1 is API 22, so from API 23 on the read is skipped without network-state
			// permission. The result is then left unset and reports EMPTY unless an earlier call
			// set it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !PermissionsChecker.Holder.instance.hasNetworkState()) {
				return;
			}

			ConnectivityManager cm = (ConnectivityManager) SdkHelpers.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			WifiConnectedResult result = getOrCreateResult();
			if (ni != null) {
				result.setConnectionType(ni.getType());
			} else {
				// -1 marks that there is no active network; it still counts as Wi-Fi disconnected.
				result.setConnectionType(-1);
			}
		}
	}

	@Override
	public MeasurementOutput retrieveResult() {
		notifyFinish();
		WifiConnectedResult result = getOrCreateResult();
		return result;
	}
}

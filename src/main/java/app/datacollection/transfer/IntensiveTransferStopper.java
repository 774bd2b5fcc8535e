/*
 * On finish, sends an explicit broadcast telling the intensive-transfer receiver to switch off,
 * then lets the base hub notify its listeners; a separate call sets the receiver's shared enabled
 * flag.
 */
package app.datacollection.transfer;

import android.content.Intent;

import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import app.device.sensor.FinishListenerHub;
import app.helpers.SdkHelpers;

public class IntensiveTransferStopper extends FinishListenerHub {

	@Override
	public void notifyFinish() {
		Intent intent = new Intent(SdkHelpers.appContext,IntensiveDataTransferReceiver.class);
		intent.setAction("com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF");
		SdkHelpers.appContext.sendBroadcast(intent);
		super.notifyFinish();
	}

	public void enableIntensiveDataTransfer(){
		IntensiveDataTransferReceiver.intensiveTransferEnabled.set(true);
	}
}

/*
 * Wraps a SignificantMotionRequest kept in a static field. On Android JELLY_BEAN_MR2 and later,
 * getTimeRequired and perform both create it on first use and delegate to it; on older versions
 * they report zero time and do nothing. retrieveResult notifies finish listeners and returns null,
 * so this instruction itself produces no output.
 */
package app.device.sensor.state;

import android.os.Build;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

public class SignificantMotionInstruction extends FinishListenerHub implements Instruction {

	/**
	 * Static, so every instance shares one request, created by whichever of getTimeRequired or
	 * perform runs first.
	 */
	public static SignificantMotionRequest request;

	@Override
	public int getTimeRequired() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (request == null) {
				request = new SignificantMotionRequest();
			}
			return request.getTimeRequired();
		} else {
			return 0;
		}
	}

	@Override
	public MeasurementType getType() {
		return MeasurementType.SIGNIFICANT_MOTION;
	}

	@Override
	public void perform(AnalyticsEvent measurementEvent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (request == null) {
				request = new SignificantMotionRequest();
			}
			request.perform(measurementEvent);
		}
	}

	@Override
	public MeasurementOutput retrieveResult() {
		notifyFinish();
		return null;
	}
}

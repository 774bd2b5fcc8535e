/*
 * Measures network traffic over a time window. perform puts a fresh DataUsageResult in place and
 * takes start readings of the byte, packet and drop counters for Wi-Fi and cellular, in each
 * direction. A one-shot Timer then takes the matching end readings on its own thread after delay
 * milliseconds. retrieveResult returns that result, so it should be called after the window
 * closes, and getTimeRequired gives the caller the window plus a 100 ms margin. If retrieveResult
 * runs before the timer fires, the end fields are still null and the result reports null deltas.
 */
package app.device.sensor.state;

import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.sdk.data.result.MeasurementOutput;

import static app.device.sensor.state.DataUsageResult.Direction.RX;
import static app.device.sensor.state.DataUsageResult.Direction.TX;
import static app.device.sensor.state.DataUsageResult.Metric.BYTES;
import static app.device.sensor.state.DataUsageResult.Metric.DROPPED;
import static app.device.sensor.state.DataUsageResult.Metric.PACKETS;
import static app.device.sensor.state.DataUsageResult.Network.CELL;
import static app.device.sensor.state.DataUsageResult.Network.WIFI;

public class DataUsageMeasurement extends FinishListenerHub implements Instruction {

	public DataUsageResult result;
	/**
	 * Window length in milliseconds. The no-argument constructor leaves it at 0, so the end
	 * readings are taken as soon as the timer thread runs. A negative value makes Timer.schedule
	 * throw IllegalArgumentException.
	 */
	public int delay;

	public DataUsageMeasurement() {
	}

	public DataUsageMeasurement(int delay) {
		this.delay = delay;
	}

	@Override
	public void perform(AnalyticsEvent event) {
		result = new DataUsageResult();
		result.wifiTxBytesStart = result.readTraffic(WIFI, TX, BYTES);
		result.wifiRxBytesStart = result.readTraffic(WIFI, RX, BYTES);
		result.cellTxBytesStart = result.readTraffic(CELL, TX, BYTES);
		result.cellRxBytesStart = result.readTraffic(CELL, RX, BYTES);

		// The clock counts time since boot, so the measured interval does not move when the wall
		// clock is changed.
		result.startTime = SystemClock.elapsedRealtime();

		result.wifiTxDropsStart = result.readTraffic(WIFI, TX, DROPPED);
		result.wifiTxPacketsStart = result.readTraffic(WIFI, TX, PACKETS);
		result.cellTxDropsStart = result.readTraffic(CELL, TX, DROPPED);
		result.cellTxPacketsStart = result.readTraffic(CELL, TX, PACKETS);

		result.wifiRxDropsStart = result.readTraffic(WIFI, RX, DROPPED);
		result.wifiRxPacketsStart = result.readTraffic(WIFI, RX, PACKETS);
		result.cellRxDropsStart = result.readTraffic(CELL, RX, DROPPED);
		result.cellRxPacketsStart = result.readTraffic(CELL, RX, PACKETS);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			// This run's result: a later perform's fresh result never takes these end readings.
			final DataUsageResult result = DataUsageMeasurement.this.result;

			@Override
			public void run() {
				result.wifiTxBytesEnd = result.readTraffic(WIFI, TX, BYTES);
				result.wifiRxBytesEnd = result.readTraffic(WIFI, RX, BYTES);
				result.cellTxBytesEnd = result.readTraffic(CELL, TX, BYTES);
				result.cellRxBytesEnd = result.readTraffic(CELL, RX, BYTES);

				result.endTime = SystemClock.elapsedRealtime();

				result.wifiTxDropsEnd = result.readTraffic(WIFI, TX, DROPPED);
				result.wifiTxPacketsEnd = result.readTraffic(WIFI, TX, PACKETS);
				result.cellTxDropsEnd = result.readTraffic(CELL, TX, DROPPED);
				result.cellTxPacketsEnd = result.readTraffic(CELL, TX, PACKETS);

				result.wifiRxDropsEnd = result.readTraffic(WIFI, RX, DROPPED);
				result.wifiRxPacketsEnd = result.readTraffic(WIFI, RX, PACKETS);
				result.cellRxDropsEnd = result.readTraffic(CELL, RX, DROPPED);
				result.cellRxPacketsEnd = result.readTraffic(CELL, RX, PACKETS);
				// The single task is done, so the Timer's thread ends.
				timer.cancel();
			}
		}, delay);
	}

	@Override
	public int getTimeRequired() {
		// For example, delay 2000 gives 2100.
		return delay + 100;
	}

	@Override
	public MeasurementType getType() {
		return MeasurementType.DATA_USAGE;
	}

	@Override
	public MeasurementOutput retrieveResult() {
		// Before perform has run, result is null and null is returned.
		notifyFinish();
		return result;
	}
}

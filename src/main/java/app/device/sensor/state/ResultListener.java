/*
 * Callback that receives each TimeFixedLocation a MeasurementSource delivers.
 */
package app.device.sensor.state;

public interface ResultListener {
	void onResult(TimeFixedLocation location);
}

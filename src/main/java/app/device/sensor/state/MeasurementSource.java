package app.device.sensor.state;

/**
 * Supplies {@link TimeFixedLocation} results to registered listeners.
 */
public interface MeasurementSource {
	boolean isAvailable();

	TimeFixedLocation getResult();

	/**
	 * Registered listeners receive results through ResultListener.onResult.
	 */
	void register(ResultListener listener);

	void unregister(ResultListener listener);
}

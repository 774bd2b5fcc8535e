/*
 * Reads one traffic counter chosen by network, direction and metric; a null result means the
 * counter is not available.
 */
package app.device.sensor.state;

public interface TrafficReader {
	Long read(DataUsageResult.Network network, DataUsageResult.Direction direction, DataUsageResult.Metric metric);
}

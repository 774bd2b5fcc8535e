package app.device.sensor.state;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the interface counters of /proc/net/dev, for devices below API 24. Wi-Fi is the sum of the
 * wlan interfaces and cell the sum of the rmnet and ccmni ones; each line holds receive bytes,
 * packets, errors and drops, then the same four for transmit from the ninth field on.
 */
public class LegacyTrafficReader implements TrafficReader {
	public String path = "/proc/net/dev";

	@Override
	public Long read(DataUsageResult.Network network, DataUsageResult.Direction direction, DataUsageResult.Metric metric) {
		int column = (direction == DataUsageResult.Direction.RX ? 0 : 8)
				+ (metric == DataUsageResult.Metric.BYTES ? 0 : metric == DataUsageResult.Metric.PACKETS ? 1 : 3);
		long sum = 0;
		boolean found = false;
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				boolean wifi = name.startsWith("wlan");
				boolean cell = name.startsWith("rmnet") || name.startsWith("ccmni");
				if (network == DataUsageResult.Network.WIFI ? wifi : cell) {
					String[] fields = line.substring(colon + 1).trim().split("\\s+");
					sum += Long.parseLong(fields[column]);
					found = true;
				}
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return found ? sum : null;
	}
}

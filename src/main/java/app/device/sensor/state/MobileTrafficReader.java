/*
 * Reads traffic counters from TrafficStats: cellular figures are the mobile counters, and Wi-Fi
 * figures are total minus mobile.
 */
package app.device.sensor.state;

import android.net.TrafficStats;

public class MobileTrafficReader implements TrafficReader {

	@Override
	public Long read(DataUsageResult.Network network, DataUsageResult.Direction direction, DataUsageResult.Metric metric) {
		switch (network) {
		case CELL:
			switch (direction) {
			case TX:
				switch (metric) {
				case BYTES:
					return TrafficStats.getMobileTxBytes();
				case PACKETS:
					return TrafficStats.getMobileTxPackets();
				case DROPPED:
					// No drop counter is read, so DROPPED falls through to the null return.
					break;
				}
				break;
			case RX:
				switch (metric) {
				case BYTES:
					return TrafficStats.getMobileRxBytes();
				case PACKETS:
					return TrafficStats.getMobileRxPackets();
				case DROPPED:
					break;
				}
				break;
			}
			// Reached only for DROPPED, since every TX and RX byte or packet case returns earlier.
			return null;
		case WIFI:
			switch (direction) {
			case TX:
				switch (metric) {
				case BYTES:
					// All non-mobile traffic is counted as Wi-Fi here; for example, a total of 900
					// and a mobile count of 300 give 600.
					return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
				case PACKETS:
					return TrafficStats.getTotalTxPackets() - TrafficStats.getMobileTxPackets();
				case DROPPED:
					break;
				}
				break;
			case RX:
				switch (metric) {
				case BYTES:
					return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
				case PACKETS:
					return TrafficStats.getTotalRxPackets() - TrafficStats.getMobileRxPackets();
				case DROPPED:
					break;
				}
				break;
			}
			return null;
		default:
			return null;
		}
	}
}

/*
 * Holds before-and-after readings of traffic counters and turns them into database columns. The
 * constructor picks the counter source once by API level: MobileTrafficReader from Android N up,
 * LegacyTrafficReader below that. A measurement fills the Start fields and later the End fields
 * through readTraffic. fillContentValues then walks every DataUsageField and asks getValue for
 * each one. Delta columns are end minus start, and total columns are the start readings.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.os.Build;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

public class DataUsageResult implements MeasurementOutput {

	/**
	 * Fixed at construction; every readTraffic call on this object goes through it.
	 */
	public final TrafficReader counterReader;
	/**
	 * These fields are boxed, so a reading never taken, or one the reader returns as null, stays
	 * null instead of becoming 0.
	 */
	public Long wifiTxBytesStart;
	public Long wifiRxBytesStart;
	public Long cellTxBytesStart;
	public Long cellRxBytesStart;
	public Long wifiTxBytesEnd;
	public Long wifiRxBytesEnd;
	public Long cellTxBytesEnd;
	public Long cellRxBytesEnd;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime, as set by DataUsageMeasurement.
	 */
	public Long startTime;
	public Long endTime;

	public Long wifiTxDropsStart;
	public Long wifiTxPacketsStart;
	public Long cellTxDropsStart;
	public Long cellTxPacketsStart;

	public Long wifiRxDropsStart;
	public Long wifiRxPacketsStart;
	public Long cellRxDropsStart;
	public Long cellRxPacketsStart;

	public Long wifiTxDropsEnd;
	public Long wifiTxPacketsEnd;
	public Long cellTxDropsEnd;
	public Long cellTxPacketsEnd;

	public Long wifiRxDropsEnd;
	public Long wifiRxPacketsEnd;
	public Long cellRxDropsEnd;
	public Long cellRxPacketsEnd;

	public DataUsageResult() {
		counterReader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new MobileTrafficReader() : new LegacyTrafficReader();
	}

	@Override
	public ResultStatus getStatus() {
		// The status is EMPTY whatever the readings hold.
		return ResultStatus.EMPTY;
	}

	public final Long readTraffic(Network network, Direction direction, Metric metric) {
		return counterReader.read(network, direction, metric);
	}

	@Override
	public ContentValues fillContentValues(ContentValues cv) {
		// Every column is passed, null values included; how a null is stored is up to
		// putContentValue.
		for (DataUsageField column : DataUsageField.values()) {
			SdkHelpers.putContentValue(cv, column.getName(), getValue(column));
		}
		return cv;
	}

	protected Object getValue(DataUsageField field) {
		switch (field) {
		// For example, startTime 5000 and endTime 7000 give 2000 ms.
		case DT_DELTA_INTERVAL:
			return subtract(endTime, startTime);
		case DT_DELTA_TX_BYTES_WIFI:
			return subtract(wifiTxBytesEnd, wifiTxBytesStart);
		case DT_DELTA_RX_BYTES_WIFI:
			return subtract(wifiRxBytesEnd, wifiRxBytesStart);
		case DT_DELTA_TX_BYTES_CELL:
			return subtract(cellTxBytesEnd, cellTxBytesStart);
		case DT_DELTA_RX_BYTES_CELL:
			return subtract(cellRxBytesEnd, cellRxBytesStart);
		case DT_DELTA_TX_DROPS_WIFI:
			return subtract(wifiTxDropsEnd, wifiTxDropsStart);
		case DT_DELTA_TX_PACKETS_WIFI:
			return subtract(wifiTxPacketsEnd, wifiTxPacketsStart);
		case DT_DELTA_TX_DROPS_CELL:
			return subtract(cellTxDropsEnd, cellTxDropsStart);
		case DT_DELTA_TX_PACKETS_CELL:
			return subtract(cellTxPacketsEnd, cellTxPacketsStart);
		case DT_DELTA_RX_DROPS_WIFI:
			return subtract(wifiRxDropsEnd, wifiRxDropsStart);
		case DT_DELTA_RX_PACKETS_WIFI:
			return subtract(wifiRxPacketsEnd, wifiRxPacketsStart);
		case DT_DELTA_RX_DROPS_CELL:
			return subtract(cellRxDropsEnd, cellRxDropsStart);
		case DT_DELTA_RX_PACKETS_CELL:
			return subtract(cellRxPacketsEnd, cellRxPacketsStart);

		// Total columns carry the counter as read at the start, not at the end. For example,
		// wifiTxBytesStart 1,000,000 and wifiTxBytesEnd 1,250,000 give DT_DELTA_TX_BYTES_WIFI
		// 250,000 and DT_TOT_TX_BYTES_WIFI 1,000,000.
		case DT_TOT_TX_BYTES_WIFI:
			return wifiTxBytesStart;
		case DT_TOT_RX_BYTES_WIFI:
			return wifiRxBytesStart;
		case DT_TOT_TX_BYTES_CELL:
			return cellTxBytesStart;
		case DT_TOT_RX_BYTES_CELL:
			return cellRxBytesStart;
		case DT_TOT_TX_DROPS_WIFI:
			return wifiTxDropsStart;
		case DT_TOT_TX_PACKETS_WIFI:
			return wifiTxPacketsStart;
		case DT_TOT_TX_DROPS_CELL:
			return cellTxDropsStart;
		case DT_TOT_TX_PACKETS_CELL:
			return cellTxPacketsStart;
		case DT_TOT_RX_DROPS_WIFI:
			return wifiRxDropsStart;
		case DT_TOT_RX_PACKETS_WIFI:
			return wifiRxPacketsStart;
		case DT_TOT_RX_DROPS_CELL:
			return cellRxDropsStart;
		case DT_TOT_RX_PACKETS_CELL:
			return cellRxPacketsStart;
		// No current constant reaches this, since every DataUsageField has a case.
		default:
			return null;
		}
	}

	/**
	 * Returns null when either side is missing, so an end reading not yet taken yields a null
	 * delta rather than a negative one.
	 */
	public final Long subtract(Long end, Long start) {
		return (end != null && start != null) ? end - start : null;
	}

	public enum Network {
		CELL, WIFI
	}

	public enum Direction {
		TX, RX
	}

	/**
	 * DROPPED reads come back null from MobileTrafficReader.
	 */
	public enum Metric {
		BYTES, PACKETS, DROPPED
	}

	/**
	 * This declaration order sets the order in which fillContentValues writes columns. Every column
	 * reports version 3_010_000.
	 */
	public enum DataUsageField implements ColumnSpec {

		/**
		 * Each constant's name() is the column name, so renaming a constant renames the stored
		 * column.
		 */
		DT_DELTA_TX_BYTES_WIFI(3_010_000, Long.class), //
		DT_DELTA_RX_BYTES_WIFI(3_010_000, Long.class), //
		DT_DELTA_TX_BYTES_CELL(3_010_000, Long.class), //
		DT_DELTA_RX_BYTES_CELL(3_010_000, Long.class), //
		DT_TOT_TX_BYTES_WIFI(3_010_000, Long.class), //
		DT_TOT_RX_BYTES_WIFI(3_010_000, Long.class), //
		DT_TOT_TX_BYTES_CELL(3_010_000, Long.class), //
		DT_TOT_RX_BYTES_CELL(3_010_000, Long.class), //
		DT_DELTA_INTERVAL(3_010_000, Integer.class), //
		DT_DELTA_TX_DROPS_WIFI(3_010_000, Long.class), //
		DT_DELTA_TX_PACKETS_WIFI(3_010_000, Long.class), //
		DT_DELTA_TX_DROPS_CELL(3_010_000, Long.class), //
		DT_DELTA_TX_PACKETS_CELL(3_010_000, Long.class), //
		DT_DELTA_RX_DROPS_WIFI(3_010_000, Long.class), //
		DT_DELTA_RX_PACKETS_WIFI(3_010_000, Long.class), //
		DT_DELTA_RX_DROPS_CELL(3_010_000, Long.class), //
		DT_DELTA_RX_PACKETS_CELL(3_010_000, Long.class), //
		DT_TOT_TX_DROPS_WIFI(3_010_000, Long.class), //
		DT_TOT_TX_PACKETS_WIFI(3_010_000, Long.class), //
		DT_TOT_TX_DROPS_CELL(3_010_000, Long.class), //
		DT_TOT_TX_PACKETS_CELL(3_010_000, Long.class), //
		DT_TOT_RX_DROPS_WIFI(3_010_000, Long.class), //
		DT_TOT_RX_PACKETS_WIFI(3_010_000, Long.class), //
		DT_TOT_RX_DROPS_CELL(3_010_000, Long.class), //
		DT_TOT_RX_PACKETS_CELL(3_010_000, Long.class);

		public final int version;
		public final Class type;

		/**
		 * Takes the version reported by getVersionAdded and the column value type returned by
		 * getType.
		 */
		DataUsageField(int version, Class type) {
			this.type = type;
			this.version = version;
		}

		@Override
		public Class getType() {
			return type;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public int getVersionAdded() {
			return version;
		}
	}
}

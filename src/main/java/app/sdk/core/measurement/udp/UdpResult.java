/*
 * Holds one UDP test's settings and statistics and writes them as a table row. compute turns
 * per-packet RTTs and arrival order into received count, min, average, max, jitter and
 * out-of-order count, while packet loss is derived on read. UdpColumn lists the row's columns,
 * getValue maps each column to a field, and fillContentValues writes them all plus the name.
 */
package app.sdk.core.measurement.udp;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * One UDP test: the packets sent to the server and those that came back, their round-trip times
 * (ms; null when none came back) and why the test could not run, if it could not.
 */
public class UdpResult implements MeasurementOutput {

    /**
     * The udp table's columns, each with its value class and the schema version it was added in;
     * the database creates and upgrades the table from this list.
     */
    public enum UdpColumn implements ColumnSpec {
        UDP_SERVER(3076000, String.class),
        UDP_PORT(3076000, Integer.class),
        UDP_PACKET_SIZE(3076000, Integer.class),
        UDP_INTERVAL_MS(3076000, Integer.class),
        UDP_PACKETS_SENT(3076000, Integer.class),
        UDP_PACKETS_RECEIVED(3076000, Integer.class),
        UDP_PACKET_LOSS(3076000, Float.class),
        UDP_OUT_OF_ORDER(3076000, Integer.class),
        UDP_RTT_MIN(3076000, Float.class),
        UDP_RTT_AVG(3076000, Float.class),
        UDP_RTT_MAX(3076000, Float.class),
        UDP_JITTER(3076000, Float.class),
        UDP_ERROR(3076000, String.class);

        public final Class type;
        public final int version;

        UdpColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    /**
     * Written to the name column, which is not one of the UdpColumn values.
     */
    public String name;
    public String server;
    public int port;
    public int packetSize;
    public int intervalMs;
    public int packetsSent;
    public int packetsReceived;
    public int outOfOrder;
    /**
     * Boxed so that a test with no echo stores null rather than 0.
     */
    public Float rttMin;
    public Float rttAvg;
    public Float rttMax;
    public Float jitter;
    public String error;

    /**
     * Fills the statistics from the round-trip time of each packet sent (ms, negative when it did
     * not come back) and the sequence numbers in the order they arrived.
     */
    public void compute(float[] rtts, int[] arrivals, int arrivalCount) {
        // Each entry stands for one sent packet, so the array length is the sent count.
        packetsSent = rtts.length;
        float sum = 0;
        float jitterSum = 0;
        int jitterCount = 0;
        Float previous = null;
        // Jitter is the mean absolute difference between consecutive answered RTTs in sequence
        // order, skipping lost packets. RTTs 10, -1, 14, 12 give (4+2)/2 = 3 ms, an average of 12,
        // a min of 10 and a max of 14.
        for (float rtt : rtts) {
            if (rtt < 0) {
                continue;
            }
            // Counters add to their current values; runTest calls compute once, on a new result.
            packetsReceived++;
            sum += rtt;
            rttMin = rttMin == null ? rtt : Math.min(rttMin, rtt);
            rttMax = rttMax == null ? rtt : Math.max(rttMax, rtt);
            if (previous != null) {
                jitterSum += Math.abs(rtt - previous);
                jitterCount++;
            }
            previous = rtt;
        }
        rttAvg = packetsReceived == 0 ? null : sum / packetsReceived;
        jitter = jitterCount == 0 ? null : jitterSum / jitterCount;
        // A packet is out of order when its sequence is below the highest seen so far: arrivals 0,
        // 2, 1, 3 count one.
        int highest = -1;
        for (int i = 0; i < arrivalCount; i++) {
            if (arrivals[i] < highest) {
                outOfOrder++;
            }
            highest = Math.max(highest, arrivals[i]);
        }
    }

    public Float getPacketLoss() {
        // The percent of sent packets with no echo: 10 sent and 7 received give 30.0.
        return packetsSent == 0 ? null : 100f * (packetsSent - packetsReceived) / packetsSent;
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    public Object getValue(UdpColumn column) {
        switch (column) {
            case UDP_SERVER:
                return server;
            case UDP_PORT:
                return port;
            case UDP_PACKET_SIZE:
                return packetSize;
            case UDP_INTERVAL_MS:
                return intervalMs;
            case UDP_PACKETS_SENT:
                return packetsSent;
            case UDP_PACKETS_RECEIVED:
                return packetsReceived;
            case UDP_PACKET_LOSS:
                return getPacketLoss();
            case UDP_OUT_OF_ORDER:
                return outOfOrder;
            case UDP_RTT_MIN:
                return rttMin;
            case UDP_RTT_AVG:
                return rttAvg;
            case UDP_RTT_MAX:
                return rttMax;
            case UDP_JITTER:
                return jitter;
            case UDP_ERROR:
                return error;
            default:
                return null;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        values.put("name", name);
        for (UdpColumn column : UdpColumn.values()) {
            // Column names are the enum constant names.
            SdkHelpers.putContentValue(values, column.getName(), getValue(column));
        }
        return values;
    }
}

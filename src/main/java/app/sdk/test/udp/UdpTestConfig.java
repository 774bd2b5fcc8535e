package app.sdk.test.udp;

import org.json.JSONObject;

/**
 * One UDP test from the udp group of the remote config, with the group-wide offset flag and
 * completion method. Its JSON names the UDP server ("server", "port") and the packets to send
 * ("packets", "packet_size" in bytes, "interval_ms"); "timeout_ms" is how long an answer is awaited.
 * Completion method 1 ends the test once every packet has come back; 0 always waits the timeout.
 */
public class UdpTestConfig {
    public final JSONObject json;
    public final boolean packetSendingOffsetEnabled;
    public final int testCompletionMethod;

    public UdpTestConfig(JSONObject json, boolean packetSendingOffsetEnabled, int testCompletionMethod) {
        this.json = json;
        this.packetSendingOffsetEnabled = packetSendingOffsetEnabled;
        this.testCompletionMethod = testCompletionMethod;
    }

    public String getServer() {
        return json.optString("server");
    }

    public int getPort() {
        return json.optInt("port");
    }

    public int getPacketCount() {
        return json.optInt("packets", 20);
    }

    public int getPacketSize() {
        return Math.max(4, json.optInt("packet_size", 100));
    }

    public int getIntervalMs() {
        return json.optInt("interval_ms", 100);
    }

    public int getTimeoutMs() {
        return json.optInt("timeout_ms", 2000);
    }
}

package app.sdk.test.udp;

import org.json.JSONObject;

/**
 * One UDP test from the udp group of the remote config, with the group-wide offset flag and
 * completion method.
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
}

package app.sdk.test.udp;

import org.json.JSONObject;

/**
 * The UDP test used when the config lists none: empty settings, offset on, method 0.
 */
public class DefaultUdpTestConfig extends UdpTestConfig {

    public DefaultUdpTestConfig() {
        super(new JSONObject(), true, 0);
    }
}

package sdk.measurement.device;

import org.json.JSONObject;

/**
 * One speed-test server of the config's test_config "servers" list: a name and the base URL under
 * which it answers ping, download?size=N and upload.
 */
public class ServerInfo {
    public final String name;
    public final String url;

    public ServerInfo(String name, String url) {
        this.name = name;
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public ServerInfo(JSONObject json) {
        this(json.optString("name", ""), json.optString("url", ""));
    }

    public String host() {
        okhttp3.HttpUrl httpUrl = okhttp3.HttpUrl.parse(url);
        return httpUrl != null ? httpUrl.host() : url;
    }
}

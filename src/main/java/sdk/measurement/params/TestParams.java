package sdk.measurement.params;

import app.core.config.ConfigGroup;
import app.core.config.RemoteConfig;
import sdk.measurement.device.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The speed test's settings from the remote config (speedtest test_config): transfer threads per
 * kind of run, durations (ms), pings per server, request sizes and the servers in order of
 * preference. The defaults hold until a config is loaded.
 */
public class TestParams {
    public int downloadCount = 4;
    public int wifiDownloadCount = 4;
    public int autoDownloadCount = 2;
    public int uploadCount = 2;
    public int wifiUploadCount = 2;
    public int autoUploadCount = 1;
    public int downloadDuration = 10000;
    public int uploadDuration = 10000;
    public int pingCount = 5;
    public int downloadSize = 25 * 1024 * 1024;
    public int uploadSize = 1024 * 1024;
    public List<ServerInfo> servers = new ArrayList<>();
    public RemoteConfig remoteConfig = new RemoteConfig();

    public static TestParams fromConfig(RemoteConfig remoteConfig) {
        TestParams params = new TestParams();
        params.remoteConfig = remoteConfig;
        ConfigGroup config = remoteConfig.testConfig;
        JSONObject json = config.json;
        params.downloadCount = json.optInt("download_count", params.downloadCount);
        params.wifiDownloadCount = json.optInt("wifi_download_count", params.wifiDownloadCount);
        params.autoDownloadCount = json.optInt("auto_download_count", params.autoDownloadCount);
        params.uploadCount = json.optInt("upload_count", params.uploadCount);
        params.wifiUploadCount = json.optInt("wifi_upload_count", params.wifiUploadCount);
        params.autoUploadCount = json.optInt("auto_upload_count", params.autoUploadCount);
        params.downloadDuration = json.optInt("download_duration", params.downloadDuration);
        params.uploadDuration = json.optInt("upload_duration", params.uploadDuration);
        params.pingCount = json.optInt("ping_count", params.pingCount);
        params.downloadSize = json.optInt("download_size", params.downloadSize);
        params.uploadSize = json.optInt("upload_size", params.uploadSize);
        JSONArray servers = config.getArrayOrEmpty("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server != null && !server.optString("url").isEmpty()) {
                params.servers.add(new ServerInfo(server));
            }
        }
        return params;
    }

    /**
     * The largest median ping (ms) at which a server is taken without trying the next one.
     */
    public int getLatencyThreshold(int networkType) {
        return remoteConfig.getServerSelectionLatencyThreshold(networkType);
    }
}

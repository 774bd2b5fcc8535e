/*
 * A video task variant whose URL template takes a video id and whose type is the YouTube player
 * test. Its requests resolve an info URL to playable sources with the shared HTTP client and an
 * info parser.
 */
package app.device.sensor;

import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.measurements.video.MeasurementRequest;
import app.sdk.measurements.video.youtube.YoutubeInfoParser;
import app.sdk.measurements.video.youtube.YoutubeSourceResolver;

import okhttp3.OkHttpClient;
import sdk.measurement.connectivity.NetworkMonitor;

public class YoutubeVideoTask extends VideoTask {
    public YoutubeVideoTask() {
        super("https://www.youtube.com/get_video_info?video_id=%s");
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public MeasurementRequest createRequest(String infoUrl) {
        NetworkMonitor networkMonitor = new NetworkMonitor(SdkHelpers.appContext,
                PermissionsChecker.Holder.instance, ProcessEnvironment.getInstance());
        // Unlike the base request, this resolver also uses the shared OkHttp client from
        // SdkHelpers.
        OkHttpClient httpClient = SdkHelpers.getHttpClient();
        YoutubeInfoParser parser = new YoutubeInfoParser();
        // The resolver gets a new parser for each request, together with a new network monitor.
        return new YoutubeSourceResolver(networkMonitor, httpClient, infoUrl, parser);
    }

    @Override
    public String getName() {
        return "YOUTUBE";
    }
}

package app.device.sensor;

import android.net.ConnectivityManager;

import com.common.android.util.Utils;
import com.measurement.core.time.DeviceClock;
import com.measurement.sdk.shared.base.data.video.VideoSourceResolver;
import com.measurement.sdk.shared.base.data.video.youtube.YoutubeInfoParser;
import com.measurement.sdk.shared.base.data.video.youtube.YoutubeSourceResolver;
import com.measurement.sdk.shared.base.http.HttpRequester;
import com.measurement.sdk.shared.base.utils.NetworkStateReader;

/**
 * Player-based video test against YouTube; the %s in the template takes the video id.
 */
public class YoutubeVideoTask extends PlayerVideoTask {
    public YoutubeVideoTask() {
        super("https://www.youtube.com/get_video_info?video_id=%s");
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public VideoSourceResolver createSourceResolver(String videoId) {
        NetworkStateReader networkStateReader = new NetworkStateReader(DeviceClock.Holder.INSTANCE,
                (ConnectivityManager) Utils.appContext.getSystemService("connectivity"));
        HttpRequester httpRequester = new HttpRequester();
        YoutubeInfoParser parser = new YoutubeInfoParser();
        return new YoutubeSourceResolver(networkStateReader, httpRequester, videoId, parser);
    }

    @Override
    public String getPlatformName() {
        return "YOUTUBE";
    }
}

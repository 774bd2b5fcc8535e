package app.device.sensor;

import android.content.Context;
import android.net.ConnectivityManager;

import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.measurements.video.MeasurementRequest;
import app.sdk.measurements.video.impl.VideoRequest;
import app.sdk.network.RequestOptions;
import app.sdk.util.NetworkProbe;

public class FacebookVideoTest extends UrlVideoTest {

    /**
     * The URL template carries one %s placeholder.
     */
    public FacebookVideoTest() {
        super("https://www.facebook.com/facebook/videos/%s");
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST;
    }

    /**
     * Each call builds a fresh NetworkProbe with default RequestOptions. SdkHelpers.appContext
     * must already be set.
     */
    @Override public MeasurementRequest createRequest(String videoUrl) {
        final PermissionsChecker instance = PermissionsChecker.Holder.instance;

        final ConnectivityManager connectivityService =
            (ConnectivityManager) SdkHelpers.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkProbe networkProvider =
            new NetworkProbe(instance, connectivityService);
        final RequestOptions requestOptions = new RequestOptions();
        return new VideoRequest(networkProvider, requestOptions, videoUrl);
    }

    @Override
    public String getName() {
        // Fixed identifier for this variant.
        return "FACEBOOK";
    }
}

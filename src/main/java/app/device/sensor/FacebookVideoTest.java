/*
 * A video test task that fills a fixed video page URL template through VideoTask and reports its
 * own measurement type and name. Each request wraps the given video URL with a new NetworkMonitor
 * and default RequestOptions, so no monitor state is shared between requests.
 */
package app.device.sensor;

import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.measurements.video.MeasurementRequest;
import app.sdk.measurements.video.impl.VideoRequest;
import app.sdk.network.RequestOptions;

import sdk.measurement.connectivity.NetworkMonitor;

public class FacebookVideoTest extends VideoTask {

    public FacebookVideoTest() {
        // The %s placeholder is the slot left in the template for a per-video value.
        super("https://www.facebook.com/facebook/videos/%s");
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST;
    }

    /**
     * Each call builds a fresh NetworkMonitor with default RequestOptions. SdkHelpers.appContext
     * must already be set.
     */
    @Override public MeasurementRequest createRequest(String videoUrl) {
        NetworkMonitor networkMonitor =
            new NetworkMonitor(SdkHelpers.appContext, PermissionsChecker.Holder.instance, ProcessEnvironment.getInstance());
        return new VideoRequest(networkMonitor, new RequestOptions(), videoUrl);
    }

    @Override
    public String getName() {
        return "FACEBOOK";
    }
}

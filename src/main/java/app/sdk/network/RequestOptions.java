package app.sdk.network;

import android.os.Build;

/**
 * Headers of a video page request.
 */
public class RequestOptions {
    public String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")";
}

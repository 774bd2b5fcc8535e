/*
 * Turns a page URL into a playable media URL: it fetches the URL with the options' User-Agent
 * through the shared SDK client, returns it unchanged when the answer is not text, and otherwise
 * resolves the first MEDIA_URL match against the page URL.
 */
package app.sdk.measurements.video.impl;

import app.helpers.SdkHelpers;
import app.sdk.measurements.video.MeasurementRequest;
import app.sdk.network.RequestOptions;

import sdk.measurement.connectivity.NetworkMonitor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a video page URL: a text answer is searched for the page's video (og:video, or the src
 * of a video or source tag); any other answer is the media itself.
 */
public class VideoRequest implements MeasurementRequest {
    /**
     * Group 1 is the quoted content of an og:video or og:video:url property, or the src of a video
     * or source tag; the [^>] class keeps that src inside the same tag.
     */
    static final Pattern MEDIA_URL = Pattern.compile(
            "(?:property=\"og:video(?::url)?\"\\s+content|<(?:video|source)\\b[^>]*?\\bsrc)=\"([^\"]+)\"");

    public final NetworkMonitor networkMonitor;
    public final RequestOptions options;
    public final String url;

    public VideoRequest(NetworkMonitor networkMonitor, RequestOptions options, String url) {
        this.networkMonitor = networkMonitor;
        this.options = options;
        this.url = url;
    }

    @Override
    public String resolve() throws IOException {
        if (networkMonitor.getConnectionType() == -1) {
            throw new IOException("no network connection");
        }
        // HttpUrl.parse gives null for text that is not an http or https URL, so such text and a
        // null url fail alike.
        HttpUrl pageUrl = url == null ? null : HttpUrl.parse(url);
        if (pageUrl == null) {
            throw new IOException("not a video URL: " + url);
        }
        Request request = new Request.Builder().url(pageUrl).header("User-Agent", options.userAgent).get().build();
        try (Response response = SdkHelpers.getHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            MediaType type = response.body().contentType();
            // A missing content type also counts as media.
            if (type == null || !"text".equals(type.type())) {
                return url;
            }
            Matcher matcher = MEDIA_URL.matcher(response.body().string());
            if (!matcher.find()) {
                throw new IOException("no video in " + url);
            }
            // Ampersands come HTML-escaped, so a?x=1&amp;y=2 becomes a?x=1&y=2; a relative /v.mp4
            // takes the page's scheme and host.
            HttpUrl mediaUrl = pageUrl.resolve(matcher.group(1).replace("&amp;", "&"));
            if (mediaUrl == null) {
                throw new IOException("not a video URL: " + matcher.group(1));
            }
            return mediaUrl.toString();
        }
    }
}

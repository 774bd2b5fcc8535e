/*
 * Fetches a video info answer with the injected OkHttp client and passes its body to
 * YoutubeInfoParser, which picks the media URL; unlike VideoRequest it sends no User-Agent and
 * makes no content-type check.
 */
package app.sdk.measurements.video.youtube;

import app.sdk.measurements.video.MeasurementRequest;

import sdk.measurement.connectivity.NetworkMonitor;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a video through its info URL: fetches the info and lets the parser pick the media.
 */
public class YoutubeSourceResolver implements MeasurementRequest {
    public final NetworkMonitor networkMonitor;
    public final OkHttpClient httpClient;
    public final String infoUrl;
    public final YoutubeInfoParser parser;

    public YoutubeSourceResolver(NetworkMonitor networkMonitor, OkHttpClient httpClient, String infoUrl,
            YoutubeInfoParser parser) {
        this.networkMonitor = networkMonitor;
        this.httpClient = httpClient;
        this.infoUrl = infoUrl;
        this.parser = parser;
    }

    @Override
    public String resolve() throws IOException {
        // -1 counts as no connection, so no request is tried.
        if (networkMonitor.getConnectionType() == -1) {
            throw new IOException("no network connection");
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a string that is not an http
            // or https URL; it is rethrown as IOException so callers see one failure type.
            request = new Request.Builder().url(infoUrl).get().build();
        } catch (IllegalArgumentException e) {
            throw new IOException("not a video info URL: " + infoUrl);
        }
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + infoUrl);
            }
            return parser.parse(response.body().string());
        }
    }
}

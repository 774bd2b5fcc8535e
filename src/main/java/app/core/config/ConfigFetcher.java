/*
 * Builds and sends the GET request that fetches the remote "config/back" document. buildRequestUrl
 * appends that path to the API endpoint and adds operator codes, device fields and version fields
 * as query parameters. For run speeds 1 to 4, fetchConfig also adds device identifiers and, when a
 * location fix exists, rounded coordinates. It then sets the client headers and runs the call on a
 * copy of the shared OkHttp client with 30-second timeouts. Operator codes are cached in the
 * shared NetworkOperatorInfo after the first lookup.
 */
package app.core.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import e.c.a.apikey.ApiKeyParser;
import e.c.a.apikey.Credentials;
import app.device.info.DeviceInfo;
import app.device.info.VersionKey;
import app.device.sensor.state.FusedLocationProvider;
import app.device.sensor.state.TimeFixedLocation;
import app.helpers.SdkHelpers;
import app.sdk.config.ConfigSource;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigFetcher implements ConfigSource {
    public final Context context;
    /**
     * Shared cache: a null field means the code has not been looked up yet, and an empty string
     * means it could not be read.
     */
    public final NetworkOperatorInfo networkInfo;
    public final Credentials settings;
    public final DeviceInfo deviceInfo;

    public ConfigFetcher(Context context, Credentials settings, NetworkOperatorInfo networkInfo, DeviceInfo deviceInfo) {
        this.settings = settings;
        this.networkInfo = networkInfo;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns null when a NullPointerException is thrown while building, for example when
     * deviceInfo is null; other exceptions pass through to the caller.
     */
    public HttpUrl.Builder buildRequestUrl(String apiEndpoint) {
        try {
            HttpUrl.Builder builder = HttpUrl.get(apiEndpoint)
                    .newBuilder();
            // addPathSegments splits on the slash, so "config/back" adds two segments after
            // whatever path the endpoint already has.
            builder.addPathSegments("config/back");

            // The operator code is looked up only when it is not cached. Without a context or a
            // TelephonyManager, the empty string is cached and no later call retries.
            if (networkInfo.networkOperator == null) {
                String networkOperator = "";
                if (context != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        networkOperator = telephonyManager.getNetworkOperator();
                    }
                }
                networkInfo.networkOperator = networkOperator;
            }
            builder.addQueryParameter("network_id", networkInfo.networkOperator);

            // Same rule as the network operator: one lookup, and an empty string is cached when no
            // TelephonyManager is available.
            if (networkInfo.simOperator == null) {
                String simOperator = "";
                if (context != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        simOperator = telephonyManager.getSimOperator();
                    }
                }
                networkInfo.simOperator = simOperator;
            }
            builder.addQueryParameter("network_id_sim", networkInfo.simOperator);

            // Each parameter name is the key's name lower-cased, so the server receives lower-case
            // names whatever the key's own spelling.
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.SDK_GENERATION.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.SDK_GENERATION));
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.MODEL.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.MODEL));
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.PACKAGE_NAME.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.PACKAGE_NAME));
            // Version values go through String.valueOf, so a null from SdkHelpers.getFieldValue is
            // sent as the text "null".
            builder.addQueryParameter(VersionKey.DC_VRS_CODE.getName().toLowerCase(), String.valueOf(SdkHelpers.getFieldValue(VersionKey.DC_VRS_CODE)));
            builder.addQueryParameter(VersionKey.CLIENT_VRS_CODE.getName().toLowerCase(), String.valueOf(SdkHelpers.getFieldValue(VersionKey.CLIENT_VRS_CODE)));
            builder.addQueryParameter(VersionKey.ANDROID_SDK.getName().toLowerCase(), String.valueOf(SdkHelpers.getFieldValue(VersionKey.ANDROID_SDK)));
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.ANDROID_TARGET_SDK.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.ANDROID_TARGET_SDK));
            builder.addQueryParameter(VersionKey.CONFIG_HASH.getName().toLowerCase(), String.valueOf(SdkHelpers.getFieldValue(VersionKey.CONFIG_HASH)));

            return builder;
        } catch (NullPointerException e) {
        }
        return null;
    }

    public HttpResponse fetchConfig() throws IOException {
        HttpUrl url;
        // Run speeds 1 to 4 add the device identifiers and location; any other value sends only
        // the base parameters from buildRequestUrl.
        int mode = deviceInfo.getRunSpeed();
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
            final HttpUrl.Builder builder = buildRequestUrl(((ApiKeyParser) settings).apiEndpoint);
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.DEVICE_ID_TIME.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.DEVICE_ID_TIME));
            builder.addQueryParameter(DeviceInfo.DeviceInfoKey.DEVICE_ID.getName().toLowerCase(), deviceInfo.getInfo(DeviceInfo.DeviceInfoKey.DEVICE_ID));

            // The source the remote config picks, set up on first use.
            final TimeFixedLocation location = FusedLocationProvider.source().getResult();
            // With no fix, the latitude and longitude parameters are left out entirely rather than
            // sent empty.
            if (location != null) {
                // "#.####" keeps at most four decimals, e.g. 51.507351 becomes "51.5074", with a
                // decimal point whatever the device's locale.
                DecimalFormat decimalFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
                builder.addQueryParameter("latitude", decimalFormat.format(location.latitude));
                builder.addQueryParameter("longitude", decimalFormat.format(location.longitude));
            }

            url = builder.build();
        } else {
            url = buildRequestUrl(((ApiKeyParser) settings).apiEndpoint).build();
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // The client id and secret travel as request headers, not as query parameters.
        requestBuilder.addHeader("X-CLIENT-ID", ((ApiKeyParser) settings).clientId);
        requestBuilder.addHeader("X-CLIENT-SECRET", ((ApiKeyParser) settings).clientSecret);
        requestBuilder.addHeader("Accept", "application/json; version=1.0");
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();

        OkHttpClient okHttpClient = SdkHelpers.getHttpClient();

        // newBuilder keeps the shared client's connection pool and dispatcher, while the timeouts
        // set below apply only to this derived client.
        final OkHttpClient.Builder builder = okHttpClient.newBuilder();
        final long durationValue = 30000L;
        final TimeUnit durationUnit = TimeUnit.MILLISECONDS;
        builder.readTimeout(durationValue, durationUnit);
        builder.writeTimeout(durationValue, durationUnit);
        builder.connectTimeout(durationValue, durationUnit);

        // execute blocks the calling thread until the response headers arrive, so fetchConfig must
        // not run on the main thread; network failures surface as IOException. The response is
        // returned unread, and HttpResponse.readBody closes it.
        Response response = builder.build().newCall(request).execute();

        return new HttpResponse(response);
    }
}

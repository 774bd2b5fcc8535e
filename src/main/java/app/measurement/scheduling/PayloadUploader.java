/*
 * Builds one report payload, signs it and POSTs it to the daily-schedule URL. It then records
 * size, response code, duration and time in a SendingRecord and saves it. UploadConfig supplies
 * the credentials and the API config. The credentials must be an ApiKeyParser, because they are
 * cast to read the client id and secret. The HTTP call runs synchronously on whichever thread
 * calls run. An encoding, null, argument or state error abandons the whole run before stats are
 * saved.
 */
package app.measurement.scheduling;

import e.c.a.apikey.ApiKeyParser;
import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;
import app.telemetry.HmacUtil;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PayloadUploader implements Runnable {

    public final UploadConfig config;
    public final SendingDatabase.SendingRecord stats;

    public PayloadUploader(final UploadConfig config,
                           final SendingDatabase.SendingRecord stats) {
        this.config = config;
        this.stats = stats;
    }

    @Override
    public void run() {
        try {
            JSONObject data = new ReportBuilder().buildPayload();
            // The same UTF-8 bytes are used as the request body and as the signature input, so the
            // signature covers exactly what is sent.
            final byte[] uploadBytes = data.toString().getBytes("utf-8");
            final Request.Builder requestBuilder = new Request.Builder();
            final ScheduleGate gate = ScheduleGate.Holder.instance;
            // The gate is a shared singleton; its config must be set before buildUrl.
            gate.config = config.apiConfig;
            requestBuilder.url(gate.buildUrl(config.clientInfo, MeasurementType.DAILY));
            requestBuilder.addHeader("Accept", "*/*");
            requestBuilder.addHeader("X-CLIENT-ID", ((ApiKeyParser) config.clientInfo).clientId);
            requestBuilder.method("POST", HmacUtil.jsonRequestBody(uploadBytes));
            HmacUtil.addSignatureHeaders(uploadBytes, requestBuilder, ((ApiKeyParser) config.clientInfo).clientSecret);
            stats.bytes = uploadBytes.length;
            long startTime = System.currentTimeMillis();
            Response response = null;
            try {
                //Upload to API.
                response = SdkHelpers.getHttpClient().newCall(requestBuilder.build()).execute();
            } catch (IOException e) {
            }
            // When execute throws an IOException, response stays null and is recorded as code 0,
            // so each attempt adds exactly one code.
            if (response != null) {
                int responseCode = response.code();
                stats.responseCodes.add(responseCode);
                response.close();
            } else {
                stats.responseCodes.add(0);
            }
            // Measured from just before the call until after the response is closed, so the time
            // to close is included.
            long synchronousUploadDuration = System.currentTimeMillis() - startTime;
            stats.duration = synchronousUploadDuration;
            stats.time = System.currentTimeMillis();
            // Each run sends a single payload, so it counts as one row.
            stats.rows = 1L;
            stats.save();
        } catch (UnsupportedEncodingException | NullPointerException | IllegalArgumentException | IllegalStateException e ) {
        }
    }

}

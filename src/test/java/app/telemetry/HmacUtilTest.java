/*
 * Checks that HmacUtil signs an upload. X-hmac must equal the uppercase hex HMAC-SHA256 of the
 * exact body bytes, keyed with the client secret, and X-hmac-version must be 2.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

import org.junit.Test;

public class HmacUtilTest {

    @Test
    public void uploadIsSignedWithHmacSha256OfItsBody() throws Exception {
        byte[] body = "{\"rows\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
        Request.Builder builder = new Request.Builder().url("http://127.0.0.1/android/v3/core");
        HmacUtil.addSignatureHeaders(body, builder, "client-secret");
        Request request = builder.post(HmacUtil.jsonRequestBody(body)).build();

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("client-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Each byte becomes two uppercase hex digits, so a 32-byte MAC gives 64 characters.
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), request.header("X-hmac"));
        assertEquals("2", request.header("X-hmac-version"));
    }
}

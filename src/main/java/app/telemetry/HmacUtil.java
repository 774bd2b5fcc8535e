/*
 * Signs request bodies with HMAC-SHA256 for OkHttp. hmacSha256 keys a Mac with the password's
 * UTF-8 bytes and hex-encodes the digest through toHex. addSignatureHeaders puts that signature
 * and a version marker on a request builder, and jsonRequestBody wraps bytes as a JSON body. The
 * signature covers exactly the bytes passed in, so the body should be built from the same array.
 */
package app.telemetry;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.ByteString;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the HMAC-SHA256 of data as uppercase hex, keyed with the password's UTF-8 bytes.
     * Returns "" if the algorithm or key is rejected.
     */
    public static String hmacSha256(byte[] data, String password) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = ByteString.encodeUtf8(password).toByteArray();
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            char[] hexChars = toHex(mac.doFinal(data));
            return new String(hexChars);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }

    public static char[] toHex(byte[] data) {
        // Each byte becomes two uppercase hex characters, high nibble first. Masking with 0xFF
        // keeps negative bytes in 0–255, so byte -1 gives "FF" and 0x0A gives "0A".
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i += 1) {
            int b = data[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[b >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return hex;
    }

    public static void addSignatureHeaders(byte[] data, Request.Builder builder, String password) {
        String signature = hmacSha256(data, password);
        // If hmacSha256 failed, the header is still added, with an empty value.
        builder.addHeader("X-hmac", signature);
        builder.addHeader("X-hmac-version", "2");
    }

    public static RequestBody jsonRequestBody(byte[] data) {
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(type, data);
    }
}

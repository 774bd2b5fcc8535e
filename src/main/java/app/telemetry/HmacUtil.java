package app.telemetry;

import i.b0;
import i.t;
import i.y;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the HMAC-SHA256 of data as uppercase hex, keyed from the password via j.h_2.f.
     * Returns "" if the algorithm or key is rejected.
     */
    public static String hmacSha256(byte[] data, String password) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] salt = j.h_2.f(password).b.clone();
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            char[] hexChars = toHex(mac.doFinal(data));
            return new String(hexChars);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }

    public static char[] toHex(byte[] data) {
        // Two hex characters per byte, so a 32-byte MAC yields 64 characters.
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i += 1) {
            // The mask keeps negative bytes in range: byte -1 becomes 0xFF and prints as "FF".
            // 0x3C prints as "3C".
            int b = data[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[b >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return hex;
    }

    /**
     * Adds the signature header and the "X-hmac-version" header with value "2".
     */
    public static void addSignatureHeaders(byte[] data, y.a builder, String password) {
        String signature = hmacSha256(data, password);
        builder.a("X-hmac", signature);
        builder.a("X-hmac-version", "2");
    }

    public static b0 jsonRequestBody(byte[] data) {
        t type = t.b("application/json; charset=utf-8");
        return b0.c(type, data);
    }
}

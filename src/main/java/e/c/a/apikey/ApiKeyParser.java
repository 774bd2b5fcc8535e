/*
 * Turns the encrypted client key stored in preferences into client credentials and endpoints, and
 * stores them on a shared parser. The first format is one blob that decrypts to JSON with client
 * and endpoints objects. If that fails and the key is not empty, it falls back to an '&'-separated
 * format in which every part is decrypted separately with the first part as the key. If both
 * formats fail, the fields keep their earlier values.
 */
package e.c.a.apikey;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raltatia.datacollection.exceptions.ApiKeyErrorException;

import app.core.SdkSecrets;
import app.telemetry.LocationPrefs;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyParser implements Credentials {

    public String clientId;
    public String clientSecret;
    public String sentryUrl;
    public String hmacKey;
    /**
     * This default remains until some key parses successfully.
     */
    public String clientCode = "no-client-code-set";
    public String apiEndpoint;
    public String dataEndpoint;
    public final Base64Decoder decoder = new Base64Decoder();
    public final AesDecryptor decryptor = new AesDecryptor(decoder);

    /**
     * Always returns the shared Holder instance and mutates it. Any failure leaves the fields as a
     * previous call, or their defaults, left them.
     */
    public static ApiKeyParser loadCredentials(LocationPrefs prefs) {
        SharedPreferences sharedPreferences = prefs.getPreferences();
        String str = "key_client_key";
        String mEncryptedApiKey = sharedPreferences.getString(str, "");
        ApiKeyParser parser = ApiKeyParser.Holder.INSTANCE;
        SdkSecrets secrets = null;
        try {
            secrets = parser.parseApiKey(mEncryptedApiKey);
            parser.clientId = secrets.mClientId;
            parser.clientSecret = secrets.mClientSecret;
            parser.hmacKey = secrets.mClientHmac;
            parser.clientCode = secrets.mClientCode;
            parser.sentryUrl = secrets.mSentryUrl;
            parser.apiEndpoint = secrets.mApiConfigUrl;
            parser.dataEndpoint = secrets.mApiRootUrl;
        } catch (ApiKeyErrorException e) {
            // fall back to the key format of separately encrypted, '&'-joined parts
            boolean isEmpty = TextUtils.isEmpty(mEncryptedApiKey);
            Base64Decoder decoder = parser.decoder;
            AesDecryptor decryptor = parser.decryptor;
            if (!isEmpty) {
                try {
                    // The layout is the key, then id, secret, hmac, code, API endpoint, data
                    // endpoint and Sentry URL. Fewer than 8 parts throws, and the catch below
                    // turns that into null secrets.
                    String[] shards = mEncryptedApiKey.split("&");
                    byte[] key1 = decoder.decode(shards[0]);
                    byte[] iv1 = decoder.decode(shards[1]);
                    byte[] iv2 = decoder.decode(shards[2]);
                    byte[] iv3 = decoder.decode(shards[3]);
                    byte[] iv4 = decoder.decode(shards[4]);
                    byte[] iv5 = decoder.decode(shards[5]);
                    byte[] iv6 = decoder.decode(shards[6]);
                    byte[] iv7 = decoder.decode(shards[7]);
                    String clientSecret = new String(decryptor.decrypt(key1, iv2));
                    String clientId = new String(decryptor.decrypt(key1, iv1));
                    String hmac = new String(decryptor.decrypt(key1, iv3));
                    String code = new String(decryptor.decrypt(key1, iv4));
                    String apiEndpoint = new String(decryptor.decrypt(key1, iv5));
                    String dataEndpoint = new String(decryptor.decrypt(key1, iv6));
                    // The Sentry URL is not a constructor argument, so it is set afterwards.
                    secrets = new SdkSecrets(hmac, clientId, clientSecret, code, apiEndpoint, dataEndpoint);
                    String str2 = new String(decryptor.decrypt(key1, iv7));
                    secrets.mSentryUrl =  str2;

                } catch (Exception ignorableException) {
                    secrets = null;
                }

                if (secrets != null) {
                    parser.clientId = secrets.mClientId;
                    parser.clientSecret = secrets.mClientSecret;
                    parser.hmacKey = secrets.mClientHmac;
                    parser.clientCode = secrets.mClientCode;
                    parser.sentryUrl = secrets.mSentryUrl;
                    parser.apiEndpoint = secrets.mApiConfigUrl;
                    parser.dataEndpoint = secrets.mApiRootUrl;

                }
            }
        }
        return parser;
    }

    /**
     * Failures to decrypt become ApiKeyErrorException [1], and missing or malformed JSON fields
     * become [2]. A null or empty key fails in decryption and becomes [1].
     */
    public SdkSecrets parseApiKey(String encryptedApiKey) throws ApiKeyErrorException {
        Thread currentThread = Thread.currentThread();
        String name = currentThread.getName();

        String decryptedKey;
        try {
            decryptedKey = decryptor.decodeSecret(encryptedApiKey);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | IllegalArgumentException | NullPointerException e) {
            throw new ApiKeyErrorException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        }

        try {
            JSONObject jsonObject = new JSONObject(decryptedKey);
            JSONObject innerObject = jsonObject.getJSONObject("client");
            String clientHmac = innerObject.getString("hmac");
            String clientId = innerObject.getString("id");
            String clientSecret = innerObject.getString("secret");
            String clientCode = innerObject.getString("code");
            String sentryUrl = innerObject.getString("sentryUrl");

            JSONObject endpoints = jsonObject.getJSONObject("endpoints");
            String apiRootUrl = endpoints.getString("api");
            // getString throws JSONException if any of these keys is absent, so every field is
            // required.
            String apiConfigUrl = endpoints.getString("data");
            SdkSecrets secrets = new SdkSecrets(
                    clientHmac, clientId, clientSecret, clientCode, apiRootUrl, apiConfigUrl);
            secrets.mSentryUrl = sentryUrl;
            return secrets;
        } catch (JSONException e) {
            throw new ApiKeyErrorException("Problem with API KEY [2]. Please make sure you've used the correct one, or contact SDK developer.");
        }
    }

    public static final class Holder {
        public static final ApiKeyParser INSTANCE = new ApiKeyParser();
    }
}

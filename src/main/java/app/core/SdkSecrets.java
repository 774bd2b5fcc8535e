/*
 * Holds the client credentials and the two API URLs passed in at construction. The Sentry URL is
 * not a constructor argument and starts as an empty string until it is assigned directly.
 */
package app.core;

public class SdkSecrets {

    public String mClientHmac;
    public String mClientId;
    public String mClientSecret;
    public String mClientCode;
    public String mSentryUrl = "";
    public String mApiConfigUrl;
    public String mApiRootUrl;

    public SdkSecrets(String clientHmac, String clientId, String clientSecret, String clientCode, String apiConfigUrl, String apiRootUrl) {
        mClientHmac = clientHmac;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientCode = clientCode;
        mApiConfigUrl = apiConfigUrl;
        mApiRootUrl = apiRootUrl;
    }

    @Override
    public String toString() {
        // Lists all seven fields by name, in declaration order, including mSentryUrl even while it
        // is still empty.
        return "RaltaTiaSdkSecrets{" +
                "mClientHmac='" + mClientHmac + '\'' +
                ", mClientId='" + mClientId + '\'' +
                ", mClientSecret='" + mClientSecret + '\'' +
                ", mClientCode='" + mClientCode + '\'' +
                ", mSentryUrl='" + mSentryUrl + '\'' +
                ", mApiConfigUrl='" + mApiConfigUrl + '\'' +
                ", mApiRootUrl='" + mApiRootUrl + '\'' +
                '}';
    }

}

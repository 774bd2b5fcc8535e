package app.core.config;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public class HttpResponse {
    public final Response response;

    public HttpResponse(Response response) {
        this.response = response;
    }

    /**
     * Consumes and always closes the body, so it can be read only once per response. A read
     * failure returns an empty string.
     */
    public String readBody() {
        final ResponseBody d = this.response.body();
        byte[] body = new byte[0];
        try {
            body = d.bytes();
        } catch (IOException iOException) {
            String message = "Cannot read response body for request: " + this.response.request().url();
        } finally {
            d.close();
        }

        return new String(body);
    }
}

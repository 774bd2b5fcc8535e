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
     * failure throws, naming the request.
     */
    public String readBody() throws IOException {
        final ResponseBody responseBody = this.response.body();
        byte[] body = new byte[0];
        try {
            body = responseBody.bytes();
        } catch (IOException iOException) {
            String message = "Cannot read response body for request: " + this.response.request().url();
            throw new IOException(message, iOException);
        } finally {
            responseBody.close();
        }

        return new String(body);
    }
}

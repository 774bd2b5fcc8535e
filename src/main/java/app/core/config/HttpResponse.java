package app.core.config;

import i.c0;
import i.d0;

import java.io.IOException;

public class HttpResponse {
    public final c0 response;

    public HttpResponse(c0 response) {
        this.response = response;
    }

    /**
     * Consumes and always closes the body, so it can be read only once per response. A read
     * failure returns an empty string.
     */
    public String readBody() {
        final d0 d = this.response.h;
        byte[] body = new byte[0];
        try {
            body = d.bytes();
        } catch (IOException iOException) {
            String message = "Cannot read response body for request: " + this.response.b.a_4;
        } finally {
            d.close();
        }

        return new String(body);
    }
}

/*
 * Holds no state, and its constructor discards the credentials string it receives.
 */
package e.c.a.apikey;

public class RequestConfig {

    public RequestConfig(String credentials) {}
}

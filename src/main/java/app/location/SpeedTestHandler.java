/*
 * Holds the SpeedTestCallback it is built with; the service argument is accepted but not kept.
 */
package app.location;

import com.raltatia.datacollection.internal.SpeedTestService;

public class SpeedTestHandler implements HandlerContract {
    public final SpeedTestCallback callback;

    public SpeedTestHandler(final SpeedTestService service, SpeedTestCallback callback) {
        this.callback = callback;
    }

}

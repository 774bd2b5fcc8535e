package app.sdk.measurements.video;

import java.io.IOException;

/**
 * Finds the media of one video source: a page or info URL in, the URL the player loads out.
 */
public interface MeasurementRequest {

    /**
     * @throws IOException with the reason when the source cannot be resolved
     */
    String resolve() throws IOException;
}

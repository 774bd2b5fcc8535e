/*
 * A video test task that only fixes its measurement type and name, using VideoTask's defaults.
 */
package app.device.sensor;

public class NetflixVideoTest extends VideoTask {

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public String getName() {
        return "NETFLIX";
    }
}

package app.device.sensor;

public class RaltaTiaVideoTest extends VideoTask {

    /**
     * RaltaTia video test type; name is fixed.
     */
    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public String getName() {
        return "RALTATIA";
    }
}

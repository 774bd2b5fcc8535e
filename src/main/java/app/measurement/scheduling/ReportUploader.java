package app.measurement.scheduling;

import app.core.config.RemoteConfig;
import app.device.measure.StoredTask;
import app.device.sensor.MeasurementType;
import app.telemetry.DatabaseProvider;

/**
 * The shared uploader of stored measurements (ResultReporter in the measurement areas): the
 * standard send hands each stored type to it. Its upload body comes with the upload issue (7).
 */
public class ReportUploader extends UploadConfig {

    public static final class Holder {
        public static final ReportUploader INSTANCE = new ReportUploader();
    }

    public enum UploadMode {
        STANDARD, IMMEDIATE
    }

    public ReportUploader() {
        super(null, null);
    }

    /**
     * Upload of the type's stored rows: written with the upload issue (7).
     */
    public void onMeasurementEnded(MeasurementType type, StoredTask measurement, DatabaseProvider data,
                                   UploadMode mode, RemoteConfig remoteConfig) {
    }
}

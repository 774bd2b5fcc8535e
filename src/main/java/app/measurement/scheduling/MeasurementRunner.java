/*
 * Uploads stored results for each measurement type whose measurement class is a StoredTask, one
 * type at a time. The list of types is worked out once and cached in RunState. The running flag
 * stays raised for the whole loop so other threads can see that a pass is in progress. For each
 * type, fresh credentials, the shared ReportUploader singleton and the global remote config are
 * gathered before its upload.
 */
package app.measurement.scheduling;


import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfig;
import app.device.sensor.MeasurementType;
import app.device.measure.StoredTask;
import app.telemetry.DatabaseProvider;
import app.telemetry.LocationPrefs;

import java.util.ArrayList;
import java.util.List;

public class MeasurementRunner {

    public static void uploadAllMeasurements() {
        RunState.running = true;
        // The list is built on the first call and reused on every later call. EMPTY and DAILY are
        // left out even when their class is a StoredTask.
        if(RunState.measurementTypes == null) {
            RunState.measurementTypes = new ArrayList();
            for (MeasurementType type : MeasurementType.values()) {
                if (type == MeasurementType.EMPTY || type == MeasurementType.DAILY)
                    continue;
                if (StoredTask.class.isAssignableFrom(type.getMeasurementType()))
                    RunState.measurementTypes.add(type);
            }
        }
        for(MeasurementType type : RunState.measurementTypes) {
            // Any failure skips just that type, so running is always reset at the end.
            try {
                StoredTask measurement = (StoredTask) type.getMeasurement();
                ApiKeyParser apiKey = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE);
                ReportUploader uploader = ReportUploader.Holder.INSTANCE;
                // The uploader is a shared singleton, so this assignment also changes clientInfo
                // for any other user of that instance.
                uploader.clientInfo = apiKey;
                DatabaseProvider data = measurement.getDatabase();
                RemoteConfig remoteConfig = ConfigSelector.InstanceHolder.instance.remoteConfig;
                uploader.onMeasurementEnded(type, measurement, data, ReportUploader.UploadMode.STANDARD, remoteConfig);
            } catch (RuntimeException e) {
            }
        }
        RunState.running = false;
    }

    public static class RunState {
        public static List<MeasurementType> measurementTypes;
        /**
         * The flag is volatile, so other threads reading it see the latest write.
         */
        public static volatile boolean running = false;
    }

}

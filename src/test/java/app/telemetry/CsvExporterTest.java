/*
 * Fills the CORE measurement table with two rows, turns auto export on through
 * SynchronousService's binder, then has ReportUploader finish the measurement in immediate mode.
 * The test expects one CSV file named after the table in SpeedTestData on external storage, with a
 * quoted header and one quoted line per row. It also expects one upload at StandInServer. setUp
 * clears MeasurementStore's singletons, and tearDown resets SdkHelpers.autoExport so the flag does
 * not leak into other tests.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.config.ConfigSelector;
import app.device.measure.StoredTask;
import app.device.sensor.MeasurementType;
import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.measurement.scheduling.ReportUploader;
import com.raltatia.datacollection.internal.SynchronousService;
import e.c.a.apikey.ApiKeyParser;
import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * With auto export on (turned on by the app, kept across a restart), a measurement's rows are
 * written to a CSV file in the app's directory on external storage when they are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvExporterTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        // Both singletons are cleared so the store opens again on this test's application.
        MeasurementStore.instance = null;
        MeasurementStore.database = null;
        server = new StandInServer("client-5", "secret-5");
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "client-5";
        credentials.clientSecret = "secret-5";
        credentials.dataEndpoint = server.url();
    }

    @After
    public void tearDown() {
        SdkHelpers.autoExport = null;
        server.stop();
    }

    @Test
    public void anUploadedMeasurementTableIsExportedWithItsHeaderAndRows() throws Exception {
        StoredTask core = (StoredTask) MeasurementType.CORE.getMeasurement();
        for (long time : new long[]{1000L, 2000L}) {
            ContentValues values = new ContentValues();
            values.put("TIME", time);
            // The value has full precision so the CSV check can show it is written without
            // rounding.
            values.put("LATITUDE", 52.123456789);
            core.getDatabase().getDatabase().insert(core.getTableName(), null, values);
        }
        // The app turns auto export on through SynchronousService; a new process starts without the flag set.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.raltatia.datacollection.internal.ISynchronousInterface");
        data.writeInt(1);
        // onBind returns the service's binder, and transact goes through its dispatch as a caller
        // in another app would, with an empty reply parcel.
        Robolectric.buildService(SynchronousService.class).create().get().onBind(new Intent())
                .transact(5, data, Parcel.obtain(), 0);
        // Cleared after the call to act as a restart. The export must then come from the setting
        // the call stored, not from the in-memory flag.
        SdkHelpers.autoExport = null;
        ReportUploader uploader = ReportUploader.Holder.INSTANCE;
        // The uploader is a process-wide singleton. Pointing it at the credentials set in setUp
        // sends the upload to StandInServer.
        uploader.clientInfo = ApiKeyParser.Holder.INSTANCE;

        uploader.onMeasurementEnded(MeasurementType.CORE, core, core.getDatabase(),
                ReportUploader.UploadMode.IMMEDIATE, ConfigSelector.InstanceHolder.instance.remoteConfig);

        // Only files named tableName_*.csv are matched, so other files in the directory do not
        // count.
        File dir = new File(Environment.getExternalStorageDirectory(), "SpeedTestData");
        File[] files = dir.listFiles((d, name) -> name.startsWith(core.getTableName() + "_") && name.endsWith(".csv"));
        assertNotNull(files);
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A header plus two rows. The header starts with the _id column, and each field is in
        // double quotes.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("\"_id\","));
        assertTrue(lines.get(0).contains("\"TIME\""));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"1\","));
        assertTrue(lines.get(1).contains("\"1000\""));
        assertTrue(lines.get(1).contains("\"52.123456789\""));
        assertTrue(lines.get(2).contains("\"2000\""));
        // The rows were uploaded as well.
        assertEquals(1, server.uploads.size());
    }
}

package app.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigSelector;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.ReflectionDatabase;
import app.helpers.SdkHelpers;
import app.threading.PerformTask;

import okhttp3.OkHttpClient;

import standin.StandInServer;

/**
 * The reflection routine's run, as the routine engine makes it (RoutineManager.runMeasurement:
 * the event it builds from the stored routine, run through PerformTask), on the config's
 * "reflection" object.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflectionMeasurementTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        ReflectionDatabase.instance = null;
        ReflectionDatabase.database = null;
        // Behind the key check: credentials point the uploader at the stand-in, which refuses the
        // uploads so that the rows stay in the table.
        server = new StandInServer("standin-client", "standin-secret");
        server.failWith(503);
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.dataEndpoint = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String runRoutine(String config) throws Exception {
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig(config);
        AnalyticsEvent event = new AnalyticsEvent("reflection", MeasurementType.REFLECTION, true);
        final boolean[] finished = {false};
        ((ReflectionMeasurement) event.measurement).addOnFinishListener(() -> finished[0] = true);
        new PerformTask(event).run();
        assertTrue(finished[0]);
        try (Cursor cursor = ReflectionDatabase.getInstance().getDatabase()
                .rawQuery("select NAME, TIME, REFLECTION from reflection", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("reflection", cursor.getString(0));
            assertTrue(cursor.getLong(1) > 0);
            return cursor.getString(2);
        }
    }

    @Test
    public void theRowHoldsWhatTheLibraryReadOfTheConfiguredServices() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) SdkHelpers.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimOperatorName("Stand-in Mobile");
        shadowOf(telephonyManager).setNetworkCountryIso("fi");

        String reflection = runRoutine("{\"content\": {\"config\": {\"reflection\": "
                + "{\"phone\": [\"getSimOperatorName\", \"getNetworkCountryIso\"]}}}}");

        JSONObject phone = new JSONObject(reflection).getJSONObject("phone");
        assertEquals("Stand-in Mobile", phone.getString("getSimOperatorName"));
        assertEquals("fi", phone.getString("getNetworkCountryIso"));
    }

    @Test
    public void anEmptyConfigGivesTheConfigurationNotProvidedRow() throws Exception {
        String reflection = runRoutine("{\"content\": {\"config\": {\"reflection\": {}}}}");

        assertEquals("CONFIGURATION_NOT_PROVIDED", new JSONObject(reflection).getString("ERROR"));
    }
}

package app.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigSelector;
import app.device.sensor.ReflectionDatabase;
import app.helpers.SdkHelpers;
import app.routine.Routine;
import app.routine.RoutineManager;
import app.schedule.EventScheduler.ScheduleEvent;
import app.schedule.RepeatingEventSchedule;

import okhttp3.OkHttpClient;

import standin.StandInServer;

/**
 * The reflection routine's run through the routine engine, on the config's "reflection" object.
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
        // Behind the key check: credentials point the uploader at the stand-in.
        server = new StandInServer("standin-client", "standin-secret");
        SdkHelpers.httpClient = new OkHttpClient.Builder().addInterceptor(server.redirect()).build();
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "standin-client";
        credentials.clientSecret = "standin-secret";
        credentials.dataEndpoint = server.url();
    }

    @After
    public void tearDown() {
        SdkHelpers.httpClient = null;
        server.stop();
    }

    /**
     * Registers the reflection routine as CollectionScheduler does and runs it on its periodic
     * event, as the alarm or job does; returns the REFLECTION value of the one row stored, as the
     * uploader sent it to the stand-in.
     */
    private String runRoutine(String config) throws Exception {
        ConfigSelector.InstanceHolder.instance.remoteConfig.parseConfig(config);
        ReflectionMeasurement measurement = new ReflectionMeasurement();
        Routine.RoutineBuilder builder = new Routine.RoutineBuilder();
        builder.name = "reflection";
        builder.measurement = measurement;
        builder.schedule = new RepeatingEventSchedule(ScheduleEvent.DEVICE_BOOT, 3600000L, 31L * 24 * 3600000L);
        RoutineManager manager = RoutineManager.Holder.INSTANCE;
        manager.onRoutineChanged("reflection");
        manager.onRoutineReady(builder.build());

        manager.runTimeBasedMeasurement(ScheduleEvent.PERIODIC, "reflection");

        assertEquals(1, server.uploads.size());
        assertEquals("reflection", server.uploads.get(0).type);
        JSONArray rows = new JSONArray(server.uploads.get(0).body);
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("reflection", row.getString("NAME"));
        assertTrue(row.getLong("TIME") > 0);
        // The server took the row, so it is gone from the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(ReflectionDatabase.getInstance().getDatabase(), "reflection"));
        return row.getString("REFLECTION");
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

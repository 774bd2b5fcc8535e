package app.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import e.c.a.apikey.ApiKeyParser;
import app.device.sensor.ReflectionDatabase;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.measurement.scheduling.RandomOffsetScheduler;
import app.measurement.scheduling.ScheduleGate;

import okhttp3.OkHttpClient;

import standin.StandInServer;

/**
 * The plan's reflection routine, run when its alarm fires, on the config's "reflection" object.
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
        // No standard or daily upload is due.
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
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
     * Starts the plan with the reflection routine and the given "reflection" object, and fires its
     * alarm; returns the REFLECTION value of the one row stored, as the uploader sent it to the
     * stand-in.
     */
    private String runRoutine(String reflectionConfig) throws Exception {
        // Each test runs the routine again within the hour: no duplicate threshold.
        SystemRunner.startPlan(SdkHelpers.appContext, "{\"content\": {\"config\": {\"background\": "
                + "{\"reflection_enabled\": true, \"duplicate_threshold_ms\": 0}, \"reflection\": " + reflectionConfig + "}}}");

        SystemRunner.fireAlarm(SdkHelpers.appContext, "reflection");

        // Once the server took the row, it is gone from the table.
        assertTrue(SystemRunner.runJobsUntil(SdkHelpers.appContext, RoutineManagerJobService.class,
                () -> !server.uploads.isEmpty() && DatabaseUtils.queryNumEntries(
                        ReflectionDatabase.getInstance().getDatabase(), "reflection") == 0));
        assertEquals(1, server.uploads.size());
        assertEquals("reflection", server.uploads.get(0).type);
        JSONArray rows = new JSONArray(server.uploads.get(0).body);
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("reflection", row.getString("NAME"));
        assertTrue(row.getLong("TIME") > 0);
        return row.getString("REFLECTION");
    }

    @Test
    public void theRowHoldsWhatTheLibraryReadOfTheConfiguredServices() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) SdkHelpers.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimOperatorName("Stand-in Mobile");
        shadowOf(telephonyManager).setNetworkCountryIso("fi");

        String reflection = runRoutine("{\"phone\": [\"getSimOperatorName\", \"getNetworkCountryIso\"]}");

        JSONObject phone = new JSONObject(reflection).getJSONObject("phone");
        assertEquals("Stand-in Mobile", phone.getString("getSimOperatorName"));
        assertEquals("fi", phone.getString("getNetworkCountryIso"));
    }

    @Test
    public void anEmptyConfigGivesTheConfigurationNotProvidedRow() throws Exception {
        String reflection = runRoutine("{}");

        assertEquals("CONFIGURATION_NOT_PROVIDED", new JSONObject(reflection).getString("ERROR"));
    }

    @Test
    public void anUpgradeFromAnEarlierVersionKeepsTheStoredRows() {
        // The table as an install at 3060000 made it, with one row not yet sent.
        SQLiteDatabase earlier = SdkHelpers.appContext.openOrCreateDatabase("reflection", Context.MODE_PRIVATE, null);
        new ReflectionDatabase.ReflectionDbHelper(SdkHelpers.appContext).onCreate(earlier);
        ContentValues row = new ContentValues();
        row.put("NAME", "reflection");
        row.put("TIME", 1700000000000L);
        earlier.insert("reflection", null, row);
        earlier.setVersion(3060000);
        earlier.close();

        assertEquals(1, DatabaseUtils.queryNumEntries(ReflectionDatabase.getInstance().getDatabase(), "reflection"));
    }
}

/*
 * Tests uploads of the core table and the daily report against a local StandInServer. setUp clears
 * the static databases and gate timestamps. It points ApiKeyParser's credentials and endpoints at
 * the server and starts the plan with both gates closed. It then leaves exactly two core rows.
 * Each test reopens one gate by zeroing its lastCheckTime, fires the "daily" alarm and runs
 * routine jobs until a matching record lands in the "sending" table. It then checks the server's
 * uploads, the remaining core rows and that record.
 */
package app.measurement.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;
import com.raltatia.datacollection.sending.SendingCoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.measure.StoredTask;
import app.device.sensor.MeasurementType;
import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import e.c.a.apikey.ApiKeyParser;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The uploads through the engine's own gates, which each event of the plan passes (here the
 * daily routine's alarm), against the stand-in server: credentials are set behind the key check,
 * in ApiKeyParser's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private StandInServer server;
    private Context context;
    private StoredTask core;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = context;
        // Static singletons and gate timestamps are cleared, so each test opens its databases anew
        // and starts with no recorded check or send.
        SendingDatabase.instance = null;
        SendingDatabase.database = null;
        MeasurementStore.instance = null;
        MeasurementStore.database = null;
        MeasurementRunner.RunState.running = false;
        ScheduleGate.lastCheckTime = 0;
        ScheduleGate.lastSendTime = 0;
        RandomOffsetScheduler.lastCheckTime = 0;
        RandomOffsetScheduler.lastSendTime = 0;
        server = new StandInServer("client-7", "secret-7");
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        // The parser's client id and secret must equal the pair given to the server.
        credentials.clientId = "client-7";
        credentials.clientSecret = "secret-7";
        credentials.dataEndpoint = server.url();
        credentials.apiEndpoint = server.url();
        // Nothing is due while the plan starts; each test then opens the gate it checks.
        ScheduleGate.lastCheckTime = System.currentTimeMillis();
        RandomOffsetScheduler.lastCheckTime = System.currentTimeMillis();
        // core_first_sending_delay_ms of 60000 is the minimum latency that
        // theFirstCoreSendRunsFromItsJob expects on the first core-send job. Both sending delays
        // are 0.
        SystemRunner.startPlan(context, "{\"content\":{\"config\":{\"background\":{\"core_enabled\":true,"
                + "\"core_period_standard\":900000,\"core_first_sending_delay_ms\":60000,"
                + "\"core_min_sending_delay_ms\":0,\"core_max_sending_delay_ms\":0,\"daily_sending_method\":2}}}}");
        core = (StoredTask) MeasurementType.CORE.getMeasurement();
        // The table is emptied first, so it holds exactly the two rows below. The tests count 2
        // and expect the first sent row's TIME to be 1000.
        core.getDatabase().getDatabase().delete(core.getTableName(), null, null);
        for (long time : new long[]{1000L, 2000L}) {
            ContentValues values = new ContentValues();
            values.put("TIME", time);
            core.getDatabase().getDatabase().insert(core.getTableName(), null, values);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long coreRows() {
        // The row count comes from the store's own queryRows cursor, which try-with-resources
        // closes.
        try (Cursor cursor = core.queryRows()) {
            return cursor.getCount();
        }
    }

    private long sendingRows(String where) {
        // The where argument is raw SQL applied to the "sending" table of records. A null where
        // counts every record.
        return DatabaseUtils.queryNumEntries(SendingDatabase.getInstance().getDatabase(), "sending", where);
    }

    private List<StandInServer.Upload> uploads(String type) {
        // Upload order is kept, so index 0 is the first upload of that type.
        List<StandInServer.Upload> found = new ArrayList<>();
        for (StandInServer.Upload upload : server.uploads) {
            if (upload.type.equals(type)) {
                found.add(upload);
            }
        }
        return found;
    }

    /**
     * Fires the daily routine's alarm; the event reaches the send gates on the way to the routine.
     */
    private void fireDaily(BooleanSupplier done) throws Exception {
        SystemRunner.fireAlarm(context, "daily");
        // The result is ignored. The condition only ends the wait early, and each test asserts the
        // outcome afterwards.
        SystemRunner.runJobsUntil(context, RoutineManagerJobService.class, done);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The loop polls for at most 200 × 50 ms = 10 s and returns quietly on timeout, leaving
        // the failure to the later asserts.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aDueStandardSendPostsTheRowsSignedDeletesThemAndRecordsIt() throws Exception {
        // The daily gate was checked just now.
        ScheduleGate.lastCheckTime = 0;

        fireDaily(() -> sendingRows("SCHEDULE='STANDARD'") > 0);

        List<StandInServer.Upload> sent = uploads("core");
        // Exactly one core post carries both rows. The table is then empty, and one STANDARD
        // record shows PARTIAL_SUCCESS=1 for 2 rows.
        assertEquals(1, sent.size());
        JSONArray rows = new JSONArray(sent.get(0).body);
        assertEquals(2, rows.length());
        assertEquals(1000L, rows.getJSONObject(0).getLong("TIME"));
        assertEquals(0, coreRows());
        assertEquals(1, sendingRows("SCHEDULE='STANDARD' and PARTIAL_SUCCESS=1 and ROWS=2 and TABLE_NAME='"
                + core.getTableName() + "'"));
    }

    @Test
    public void aRejectedSendKeepsTheRows() throws Exception {
        ScheduleGate.lastCheckTime = 0;
        // The server answers 500, so the send fails. The two rows stay, and the record keeps the
        // response codes as '[500]'.
        server.failWith(500);

        fireDaily(() -> sendingRows("SCHEDULE='STANDARD'") > 0);

        assertEquals(2, coreRows());
        assertEquals(1, sendingRows("SCHEDULE='STANDARD' and PARTIAL_SUCCESS=0 and RESPONSE_CODES='[500]'"));
    }

    @Test
    public void theDailyReportPostsOnceAndIsRecorded() throws Exception {
        // The standard gate was checked just now.
        RandomOffsetScheduler.lastCheckTime = 0;

        fireDaily(() -> sendingRows("SCHEDULE='DAILY'") > 0);
        // A second daily alarm gets one job run plus 500 ms. The asserts then require that it
        // posted no second report and wrote no second DAILY record.
        SystemRunner.fireAlarm(context, "daily");
        SystemRunner.runJobs(context, RoutineManagerJobService.class);
        Thread.sleep(500);

        List<StandInServer.Upload> sent = uploads("daily");
        assertEquals(1, sent.size());
        JSONObject report = new JSONObject(sent.get(0).body);
        assertTrue(report.has("DC_VRS_CODE"));
        assertTrue(report.has("sending"));
        assertEquals(1, sendingRows("SCHEDULE='DAILY' and PARTIAL_SUCCESS=1 and ROWS=1"));
        // The daily report leaves the core rows alone.
        assertEquals(2, coreRows());
    }

    @Test
    public void theFirstCoreSendRunsFromItsJob() throws Exception {
        // The plan set the job for the first core send.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(SendingCoreService.jobId);
        // 60000 ms is core_first_sending_delay_ms from the config in setUp.
        assertEquals(60000L, job.getMinLatencyMillis());

        SystemRunner.runJobs(context, SendingCoreService.class);
        // Setting this flag marks the end of the first send. The asserts wait for it instead of
        // for the upload.
        waitFor(() -> context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getBoolean("is_first_core_reading_sent", false));

        assertEquals(2, new JSONArray(uploads("core").get(0).body).length());
        assertEquals(0, coreRows());
        assertTrue(context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE)
                .getBoolean("is_first_core_reading_sent", false));
    }
}

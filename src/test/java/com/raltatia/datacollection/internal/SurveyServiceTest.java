/*
 * Checks that surveys sent through the survey service's binder end up in the uploads recorded by a
 * StandInServer, together with location, operator and time fields. setUp grants location and
 * phone-state permissions and gives the telephony manager a service state. It then starts the
 * server and writes its client id, secret and URL into the shared ApiKeyParser instance before
 * binding the service, so the service's uploads go to that server. submit parcels one survey and
 * sends it one-way, uploadedRow polls the recorded uploads, and find searches each parsed body for
 * the row of a package.
 */
package com.raltatia.datacollection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ServiceStateBuilder;

import app.helpers.SystemRunner;

import e.c.a.apikey.ApiKeyParser;
import standin.StandInServer;

/**
 * A survey sent over the binder reaches the data server as a CORE_X_REPORT upload, with the core
 * snapshot taken beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyServiceTest {
    /**
     * Interface token written at the head of every parcel, ahead of the survey arguments.
     */
    private static final String DESCRIPTOR = "com.raltatia.datacollection.internal.ISurveyInterface";

    private Application app;
    private StandInServer server;
    private IBinder service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(
                ServiceStateBuilder.newBuilder().setOperatorName("Stand-in Mobile", "SIM", "20820").build());
        // Built with the same client id and secret that are put into ApiKeyParser below.
        server = new StandInServer("survey-client", "survey-secret");
        // Credentials as a parsed key leaves them; the data endpoint is the stand-in.
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "survey-client";
        credentials.clientSecret = "survey-secret";
        // Set before the service is built on the next line, so the endpoint is already in place
        // whenever the service reads it.
        credentials.dataEndpoint = server.url();
        // The service is created but never started with a command; only the binder returned by
        // onBind is used, by submit.
        service = Robolectric.buildService(SurveyService.class).create().get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        // Runs after every test, so each setUp starts from a new server with no recorded uploads.
        server.stop();
    }

    /**
     * Parcel fields are read back by position, so the order pkg, activity, experience, comment,
     * lastUsed must match what the service reads; swapping two writes would swap those fields in
     * the upload.
     */
    private void submit(String pkg, String activity, String experience, String comment, int lastUsed) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(pkg);
        data.writeString(activity);
        data.writeString(experience);
        data.writeString(comment);
        data.writeInt(lastUsed);
        // Code 2 with FLAG_ONEWAY and no reply parcel: transact does not wait for a result, which
        // is why the test polls the server for the upload afterwards.
        service.transact(2, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
    }

    /**
     * The uploaded row of the given package, wherever the body nests it; waits up to 10 s for it.
     */
    private JSONObject uploadedRow(String pkg) throws Exception {
        // 200 rounds with a 50 ms sleep make the 10 s bound; every round rescans all uploads, so
        // one recorded between rounds is seen in the next round.
        for (int i = 0; i < 200; i++) {
            for (StandInServer.Upload upload : server.uploads) {
                // Only uploads of type "core" are searched; the others are skipped even if their
                // body names the package.
                if (upload.type.equals("core")) {
                    // nextValue parses whatever sits at the top of the body, object or array, and
                    // find accepts either.
                    JSONObject row = find(new JSONTokener(upload.body).nextValue(), pkg);
                    if (row != null) {
                        return row;
                    }
                }
            }
            Thread.sleep(50);
        }
        // Null after the timeout; the caller's assertNotNull, or its first get on the row, then
        // fails.
        return null;
    }

    /**
     * Depth-first search that returns the first match: an object whose RP_APPQOE_PACKAGE equals
     * pkg is returned at once, otherwise each of its values is searched, and arrays are searched
     * element by element. An absent key makes opt return null, so equals is false and the search
     * goes on; strings, numbers and other leaves return null.
     */
    private static JSONObject find(Object node, String pkg) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (pkg.equals(object.opt("RP_APPQOE_PACKAGE"))) {
                return object;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject row = find(object.get(keys.next()), pkg);
                if (row != null) {
                    return row;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = find(array.get(i), pkg);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void submittedSurveysAreUploadedWithTheirAnswersAndTheCoreSnapshot() throws Exception {
        // The app's UI has the location feed on, and the device has a fix.
        SystemRunner.locate(app, 43.2965, 5.3698);
        // Taken before either submit, so every uploaded row's TIME must be at or after this
        // moment.
        long started = System.currentTimeMillis();

        // The comment has spaces around it; the assertion expects "keeps buffering", so the upload
        // has to carry the trimmed text.
        submit("com.example.video", "PlayerActivity", "BAD", "  keeps buffering ", 3);
        // Empty comment: the check below accepts either a null or an empty string in the uploaded
        // row.
        submit("com.example.maps", "MapActivity", "GOOD", "", 1);

        JSONObject video = uploadedRow("com.example.video");
        JSONObject maps = uploadedRow("com.example.maps");
        // The message lists every recorded upload, which shows what did arrive if the maps row
        // never did.
        assertNotNull(server.uploads.toString(), maps);
        assertEquals("PlayerActivity", video.get("RP_APPQOE_ACTIVITY"));
        assertEquals("BAD", video.get("RP_APPQOE_EXPERIENCE"));
        assertEquals("keeps buffering", video.get("RP_APPQOE_COMMENT"));
        assertEquals(3, video.getInt("RP_APPQOE_LAST_USED"));
        assertTrue(maps.isNull("RP_APPQOE_COMMENT") || maps.getString("RP_APPQOE_COMMENT").isEmpty());
        // Fields every row must carry: the name, a time no earlier than started, the operator
        // number given to the service state in setUp, and the coordinates passed to
        // SystemRunner.locate, within 1e-9.
        for (JSONObject row : new JSONObject[]{video, maps}) {
            assertEquals("meteor-qoe", row.get("NAME"));
            assertTrue(row.getLong("TIME") >= started);
            assertEquals("20820", row.getString("SS_OPERATOR_NUM"));
            assertEquals(43.2965, row.getDouble("LATITUDE"), 1e-9);
            assertEquals(5.3698, row.getDouble("LONGITUDE"), 1e-9);
        }
    }
}

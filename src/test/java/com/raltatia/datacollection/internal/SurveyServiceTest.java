package com.raltatia.datacollection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import e.c.a.apikey.ApiKeyParser;
import standin.StandInServer;

/**
 * A survey sent over the binder reaches the data server as a CORE_X_REPORT upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyServiceTest {
    private static final String DESCRIPTOR = "com.raltatia.datacollection.internal.ISurveyInterface";

    private StandInServer server;
    private IBinder service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("survey-client", "survey-secret");
        // Credentials as a parsed key leaves them; the data endpoint is the stand-in.
        ApiKeyParser credentials = ApiKeyParser.Holder.INSTANCE;
        credentials.clientId = "survey-client";
        credentials.clientSecret = "survey-secret";
        credentials.dataEndpoint = server.url();
        service = Robolectric.buildService(SurveyService.class).create().get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String pkg, String activity, String experience, String comment, int lastUsed) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(pkg);
        data.writeString(activity);
        data.writeString(experience);
        data.writeString(comment);
        data.writeInt(lastUsed);
        service.transact(2, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
    }

    /**
     * The uploaded row of the given package, wherever the body nests it.
     */
    private JSONObject uploadedRow(String pkg) throws Exception {
        for (StandInServer.Upload upload : server.uploads) {
            if (upload.type.equals("core")) {
                JSONObject row = find(new JSONTokener(upload.body).nextValue(), pkg);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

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
    public void submittedSurveyIsUploadedWithItsAnswers() throws Exception {
        submit("com.example.video", "PlayerActivity", "BAD", "  keeps buffering ", 3);

        JSONObject row = uploadedRow("com.example.video");
        assertNotNull(server.uploads.toString(), row);
        assertEquals("PlayerActivity", row.get("RP_APPQOE_ACTIVITY"));
        assertEquals("BAD", row.get("RP_APPQOE_EXPERIENCE"));
        assertEquals("keeps buffering", row.get("RP_APPQOE_COMMENT"));
        assertEquals(3, row.getInt("RP_APPQOE_LAST_USED"));
        assertEquals("meteor-qoe", row.get("NAME"));
    }

    @Test
    public void emptyCommentIsSentAsNone() throws Exception {
        submit("com.example.maps", "MapActivity", "GOOD", "", 1);

        JSONObject row = uploadedRow("com.example.maps");
        assertNotNull(server.uploads.toString(), row);
        assertTrue(row.isNull("RP_APPQOE_COMMENT") || row.getString("RP_APPQOE_COMMENT").isEmpty());
    }
}

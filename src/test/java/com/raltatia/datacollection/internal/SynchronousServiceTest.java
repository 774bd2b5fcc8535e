/*
 * Drives the synchronous service's binder directly with numbered transactions and checks what each
 * call leaves behind. call writes the interface token and an optional int, makes a two-way
 * transaction and rewinds the reply, and installId reads the string answer to code 1. The tests
 * cover an install id that stays the same, code 3 scheduling no job while no key is stored, and
 * code 5 writing autoExport to the oscontribution preferences.
 */
package com.raltatia.datacollection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's synchronous calls: install id, the collection start behind the key check, autoExport.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronousServiceTest {
    private static final String DESCRIPTOR = "com.raltatia.datacollection.internal.ISynchronousInterface";

    private IBinder service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SynchronousService.class).create().get().onBind(new Intent());
    }

    /**
     * Flag 0 makes the call two-way, so the reply is filled before transact returns; reads start
     * at the current position, hence the rewind to 0, and the caller owns the returned reply.
     */
    private Parcel call(int code, Integer argument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (argument != null) {
            data.writeInt(argument);
        }
        service.transact(code, data, reply, 0);
        data.recycle();
        reply.setDataPosition(0);
        return reply;
    }

    private String installId() throws Exception {
        Parcel reply = call(1, null);
        // The reply holds an exception status ahead of the result, so it is read first; an
        // exception written by the service is thrown here.
        reply.readException();
        return reply.readString();
    }

    @Test
    public void installIdIsTheSameOnEveryCall() throws Exception {
        String id = installId();
        // Digits, an underscore, then eight letters or digits, for example 123_a1B2c3D4; the id
        // itself is the message if the match fails.
        assertTrue(id, id.matches("\\d+_[0-9A-Za-z]{8}"));
        assertEquals(id, installId());
    }

    @Test
    public void startWithoutStoredKeyStartsNothingAndDoesNotThrow() throws Exception {
        call(3, 2);
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void autoExportIsStored() throws Exception {
        // 1 must store true and 0 false; each read's default is the opposite of the expected
        // value, so a key that is never written fails both checks.
        call(5, 1);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("oscontribution", 0)
                .getBoolean("autoExport", false));
        call(5, 0);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("oscontribution", 0)
                .getBoolean("autoExport", true));
    }
}

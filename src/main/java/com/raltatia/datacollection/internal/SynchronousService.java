package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

import app.location.SynchronousInterface;
import app.telemetry.AppUtils;
import app.helpers.SdkHelpers;

import java.util.List;

/**
 * Service exposing a binder that passes a mode value on to the SDK.
 */
public class SynchronousService extends Service {
    /**
     * Binder that passes the client's mode value straight to the SDK. If the SDK is not
     * initialised, the call returns without reporting an error to the client.
     */
    public SynchronousInterface.Stub syncBinder = new SynchronousInterface.Stub() {
        @Override
        public void setSyncMode(int i) {
            try {
                SdkHelpers.checkInitAndStart(SynchronousService.this.getApplicationContext(), i);
            } catch (SdkNotInitialisedException e) {
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return syncBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        List<String> sharedValues = AppUtils.sharedValues;
        // Stores the application context in the shared static field.
        SdkHelpers.appContext = getApplicationContext();
    }
}

package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

import app.location.SynchronousInterface;
import app.helpers.SdkHelpers;

/**
 * Service exposing a binder that passes a mode value on to the SDK.
 */
public class SynchronousService extends Service {
    /**
     * Binder that passes the client's mode value straight to the SDK. If the SDK is not
     * initialised, the call returns without reporting an error to the client.
     */
    public SynchronousInterface.Stub syncBinder = new ServiceBinder(this);

    /**
     * The binder that SynchronousInterface's transactions cast to, to reach this service.
     */
    public static class ServiceBinder extends SynchronousInterface.Stub {
        public final SynchronousService service;

        public ServiceBinder(SynchronousService service) {
            this.service = service;
        }

        @Override
        public void setSyncMode(int mode) {
            try {
                SdkHelpers.checkInitAndStart(service.getApplicationContext(), mode);
            } catch (SdkNotInitialisedException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in the shared static field.
        SdkHelpers.appContext = getApplicationContext();
    }
}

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
    public SynchronousInterface.Stub syncBinder = new ServiceBinder(this);

    /**
     * The binder that SynchronousInterface's transactions cast to, to reach this service.
     */
    public static class ServiceBinder extends SynchronousInterface.Stub {
        public final SynchronousService this$0;

        public ServiceBinder(SynchronousService service) {
            this.this$0 = service;
        }

        @Override
        public void setSyncMode(int i) {
            try {
                SdkHelpers.checkInitAndStart(this$0.getApplicationContext(), i);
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
        List<String> sharedValues = AppUtils.blockedModels;
        // Stores the application context in the shared static field.
        SdkHelpers.appContext = getApplicationContext();
    }
}

/*
 * Each start command spawns a thread that downloads the config and starts the SDK, then stops the
 * service for that start id.
 */
package com.raltatia.datacollection.configurations;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.telemetry.BackoffTimer;

/**
 * Below API 26: the remote-config download and SDK start of RemoteConfigRetryJobService, as a
 * plain service.
 */
public class RemoteConfigRetryBackgroundService extends Service {

    /**
     * Shared by every start command this instance handles.
     */
    public final BackoffTimer backoffTimer = new BackoffTimer();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing extra gives method 0.
        final int sdkMethod = intent == null ? 0 : intent.getIntExtra("sdk_method_extras", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteConfigRetryJobService.fetchConfigAndInit(getApplicationContext(), sdkMethod, backoffTimer);
                // stopSelf(startId) stops the service only if no newer start has arrived, so an
                // overlapping start keeps it running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

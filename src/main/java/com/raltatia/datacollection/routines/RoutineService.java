package com.raltatia.datacollection.routines;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.core.JobServiceStarter;
import app.core.RoutineStarter;
import app.core.ServiceStarter;
import app.helpers.SdkHelpers;
import app.routine.RoutineManager;
import app.routine.RoutineServiceParams;
import app.telemetry.AppUtils;

/**
 * Runs the routine commands sent to it as intent extras on the routine manager.
 */
public class RoutineService extends Service {

    /**
     * Sends a routine command: as a job from API 26, else as a service start.
     */
    public static void sendCommand(RoutineServiceParams params) {
        RoutineStarter starter = AppUtils.supportsOreo() ? new JobServiceStarter() : new ServiceStarter();
        starter.start(SdkHelpers.appContext, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkHelpers.describeIntent(intent);
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            SdkHelpers.handleRoutineAction(extras, RoutineManager.Holder.INSTANCE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

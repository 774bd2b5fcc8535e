/*
 * Serves a bound binder whose startTest runs a manual speed test for a remote caller and reports
 * back through the caller's callback. Each call fetches the remote config and checks the stored
 * config download time, which is 0 when never saved, with the returned AgeValidator. Only on
 * SUCCESS does it wire a SpeedTask with a UiUpdateReporter around a SpeedTestHandler and the
 * selector's test parameters, then perform it. Any other status goes once to the callback's
 * onProgress instead. onCreate stores the application context in AppUtils.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import app.core.config.AgeValidator;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfigManager;
import app.location.SpeedTestCallback;
import app.location.SpeedTestHandler;
import app.location.SpeedTestInterface;
import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.sensor.SpeedTask;
import app.device.sensor.UiUpdateReporter;
import app.telemetry.AppUtils;
import app.helpers.SdkHelpers;
import sdk.measurement.params.TestParams;

/**
 * Service exposing Speed Tests via IPC
 */
public class SpeedTestService extends Service {
    public SpeedTestInterface.Stub speedTestBinder = new SpeedTestInterface.Stub() {
        @Override
        public void startTest(boolean flag, SpeedTestCallback speedTestCallback) {
            RemoteConfigManager remoteConfigManager = RemoteConfigManager.Holder.INSTANCE;
            Context context = SdkHelpers.appContext;
            ConfigSelector configSelector = ConfigSelector.InstanceHolder.instance;
            // The validator comes from the remote config manager for the current context and
            // selector; the same selector is read again below for its test parameters.
            AgeValidator ageValidator = remoteConfigManager.fetchConfig(context, configSelector);
            // Only run the test when the stored config download time is accepted
            if (ageValidator.validateAge(SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getLong("config_download_time", 0L))
                    == AgeValidator.AgeStatus.SUCCESS) {
                // The event is tagged "manual" with the SPEED type and carries the caller's flag
                // unchanged; allowUpload is then cleared on it.
                AnalyticsEvent analyticsEvent = new AnalyticsEvent("manual", MeasurementType.SPEED, flag);
                analyticsEvent.allowUpload = false;
                SpeedTask speedTask = new SpeedTask();
                UiUpdateReporter callbackUpdateReporter = new UiUpdateReporter(new SpeedTestHandler(SpeedTestService.this, speedTestCallback));
                TestParams sessionConfig = configSelector.selectionStrategy;
                // Reporter and parameters are both assigned before perform, so the task has them
                // when it starts; the callback reaches the task only through the handler inside
                // this reporter.
                speedTask.uiUpdateReporter = callbackUpdateReporter;
                speedTask.testParams = sessionConfig;
                speedTask.perform(analyticsEvent);
            } else {
                // On a rejected age check the callback receives the validator's value rather than
                // progress from a test.
                int statusCode = ageValidator.value;
                // A RemoteException from the callback is swallowed, so a failed delivery ends the
                // call silently.
                try {
                    speedTestCallback.onProgress(statusCode);
                } catch (RemoteException remoteException) {
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        SdkHelpers.describeIntent(intent);
        return this.speedTestBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setAppContext(getApplicationContext());
    }
}

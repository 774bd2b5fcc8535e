package com.raltatia.datacollection.configurations;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import app.core.config.AgeValidator;
import app.core.config.ConfigSelector;
import app.core.config.RemoteConfigManager;
import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;
import app.telemetry.AppUtils;
import app.telemetry.BackoffTimer;

import com.raltatia.datacollection.routines.RoutineService;

/**
 * Downloads the remote config, retrying with growing delays while the download fails, sets up
 * crash reporting and then hands the SDK method to the routine service. It runs as a job from
 * API 26; RemoteConfigRetryBackgroundService does the same below.
 */
@TargetApi(Build.VERSION_CODES.O)
public class RemoteConfigRetryJobService extends JobService {

    public final BackoffTimer backoffTimer = new BackoffTimer();

    @Override
    public boolean onStartJob(final JobParameters params) {
        final int sdkMethod = params.getTransientExtras().getInt("sdk_method_extras");
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchConfigAndInit(getApplicationContext(), sdkMethod, backoffTimer);
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * A download that fails (-1) or cannot be stored (-4) is tried again after the timer's next
     * delay, until the delay reaches its maximum.
     */
    public static void fetchConfigAndInit(Context context, int sdkMethod, BackoffTimer backoffTimer) {
        RemoteConfigManager manager = RemoteConfigManager.Holder.INSTANCE;
        ConfigSelector configSelector = ConfigSelector.InstanceHolder.instance;
        AgeValidator result = manager.fetchConfig(context, configSelector);
        while (result.value == -1 || result.value == -4) {
            long delay = backoffTimer.nextDelay();
            if (delay >= backoffTimer.maxDelay) {
                break;
            }
            SdkHelpers.sleepQuietly(delay);
            result = manager.fetchConfig(context, configSelector);
        }
        AppUtils.initCrashReporting(context);

        RoutineServiceParams.ServiceParamsBuilder builder = new RoutineServiceParams.ServiceParamsBuilder("ACTION_INIT_SDK");
        builder.sdkMethod = sdkMethod;
        RoutineService.sendCommand(builder.build());
    }
}

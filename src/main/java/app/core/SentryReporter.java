package app.core;

import android.content.Context;
import android.text.TextUtils;

import app.device.info.DeviceInfo;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

public class SentryReporter {

    public static SentryReporter instance;

    /**
     * A null or empty url skips Sentry setup entirely, so nothing is reported.
     */
    public SentryReporter(Context context, final String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                SentryAndroid.init(context, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
                    @Override
                    public void configure(SentryAndroidOptions options) {
                        options.setDsn(url);
                        // CrashHandler reports crashes as the config says and hands them on to the
                        // handler set before it, so Sentry installs no handler of its own.
                        options.setEnableUncaughtExceptionHandler(false);
                    }
                });
                // Tags are set only after init succeeds. An invalid DSN throws before this line,
                // so Sentry is left uninitialised.
                Sentry.setTag("device_id_time", DeviceInfo.getInstance().getDeviceIdTime());
                Sentry.setTag("ndc_vrs", "77.5.4");
            } catch (IllegalArgumentException e) {
                // Cannot report. Nothing to do.
            }
        }
    }

}

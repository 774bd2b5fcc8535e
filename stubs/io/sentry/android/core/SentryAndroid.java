package io.sentry.android.core;

import android.content.Context;

import io.sentry.OptionsContainer;
import io.sentry.Sentry;

/**
 * Replacement for Sentry's Android entry: it hands the configuration on to the Java SDK,
 * io.sentry.Sentry, which does the reporting.
 */
public final class SentryAndroid {

    private SentryAndroid() {
    }

    /**
     * An invalid DSN throws IllegalArgumentException, as in the Java SDK.
     */
    public static void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        try {
            Sentry.init(OptionsContainer.create(SentryAndroidOptions.class), configuration);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

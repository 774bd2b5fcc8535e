package io.sentry.android.core;

import io.sentry.SentryOptions;

/**
 * Replacement for Sentry's Android options (the Android SDK is not served from Maven Central as a
 * jar). Android adds nothing that the SDK sets, so these are the Java SDK's options.
 */
public class SentryAndroidOptions extends SentryOptions {
}

/*
 * Decides whether two job extras bundles describe the same job by comparing only their SDK method
 * int and interval long. Other keys in the bundles are ignored, and a missing key counts as its
 * default value.
 */
package app.core.config;

import android.os.Bundle;

import app.job.BundleComparator;

/**
 * Compares job extras by their SDK method and interval
 */
public class JobExtrasComparator implements BundleComparator {

    @Override
    public boolean matches(Bundle bundle1, Bundle bundle2) {
        // Neither bundle may be null. A missing method reads as -100 and a missing interval as -1,
        // so two bundles that both lack both keys match. A bundle that stores interval -1 also
        // matches one with no interval.
        final String SDK_METHOD_EXTRAS_KEY = "sdk_method_extras";

        long defNum = -1;
        int defSdkMethod = -100;
        int sdkMethod1 = bundle1.getInt(SDK_METHOD_EXTRAS_KEY, defSdkMethod);
        int sdkMethod2 = bundle2.getInt(SDK_METHOD_EXTRAS_KEY, defSdkMethod);
        String INTERVAL_EXTRAS_KEY = "interval_extras";
        long interval1 = bundle1.getLong(INTERVAL_EXTRAS_KEY, defNum);
        long interval2 = bundle2.getLong(INTERVAL_EXTRAS_KEY, defNum);

        boolean methodNamesAreSame = (sdkMethod1 == sdkMethod2);
        boolean intervalsAreSame = (interval1 == interval2);
        return methodNamesAreSame && intervalsAreSame;
    }
}

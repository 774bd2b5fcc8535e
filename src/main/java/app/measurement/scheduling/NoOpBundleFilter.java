/*
 * Bundle comparator that treats no pair of bundles as matching, whatever they hold.
 */
package app.measurement.scheduling;

import android.os.Bundle;

import app.job.BundleComparator;

public class NoOpBundleFilter implements BundleComparator {

    @Override
    public boolean matches(Bundle existing, Bundle incoming) {
        return false;
    }

}

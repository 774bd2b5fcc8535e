package app.job;

import android.os.Bundle;

/**
 * Compares the extras of two bundles for equality.
 */
public interface BundleComparator {

    /**
     * True when the two bundles count as the same job.
     */
    boolean matches(Bundle bundle1, Bundle bundle2);

}

/*
 * Checks that JobExtrasComparator matches two job bundles on their sdk_method_extras and
 * interval_extras values only, ignoring any other keys. It also covers a key missing on one side,
 * which is read as its fallback value.
 */
package app.core.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobExtrasComparatorTest {

    @Test
    public void jobsMatchOnMethodAndIntervalOnly() {
        JobExtrasComparator comparator = new JobExtrasComparator();
        Bundle pending = new Bundle();
        pending.putInt("sdk_method_extras", 2);
        Bundle same = new Bundle();
        same.putInt("sdk_method_extras", 2);
        same.putString("other", "x");
        Bundle other = new Bundle();
        other.putInt("sdk_method_extras", 0);

        assertTrue(comparator.matches(pending, same));
        assertFalse(comparator.matches(pending, other));
        // The method values still match, but an interval on one side only is enough to break the
        // match.
        same.putLong("interval_extras", 1000);
        assertFalse(comparator.matches(pending, same));
        // A bundle holding exactly the fallback values matches one without the keys.
        Bundle defaults = new Bundle();
        defaults.putInt("sdk_method_extras", -100);
        assertTrue(comparator.matches(defaults, new Bundle()));
    }
}

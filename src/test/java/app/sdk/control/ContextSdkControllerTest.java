/*
 * Checks ContextSdkController against the e.c.b classes it calls. enableSdk and disableSdk flip
 * isEnabled and leave the matching executionType string on e.c.b.c.v.r.a_4, and each setEnabled
 * value shows up in what e.c.b.d.b.b returns for the same context.
 */
package app.sdk.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The second controller drives the e.c.b runtime (a stand-in in stubs/) through its own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextSdkControllerTest {

    @Test
    public void enableAndDisableRoundTripAndCollectionFollowsSetEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        ContextSdkController controller = new ContextSdkController(context);

        controller.enableSdk();
        assertTrue(controller.isEnabled());
        assertEquals("ENABLE_SDK", e.c.b.c.v.r.a_4.executionType);

        // Both values are set in turn, so the check cannot pass on a value left over from
        // enableSdk.
        controller.setEnabled(true);
        assertTrue(e.c.b.d.b.b(context));
        controller.setEnabled(false);
        assertFalse(e.c.b.d.b.b(context));

        controller.disableSdk();
        assertFalse(controller.isEnabled());
        assertEquals("DISABLE_SDK", e.c.b.c.v.r.a_4.executionType);
    }
}

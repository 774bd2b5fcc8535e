/*
 * Checks when SdkHelpers will start collection. Without a context or a stored key, initSdk and
 * checkInitAndStart throw SdkNotInitialisedException. With the embedded RequestConfig, the test
 * follows whichever way initSdk's key check goes. If it throws, a start must still fail. If it
 * returns, a start must succeed before a 10 s deadline.
 */
package app.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.raltatia.datacollection.exceptions.ApiKeyErrorException;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

import e.c.a.apikey.RequestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initAndStartNeedAContextAndAStoredKey() {
        assertThrows(SdkNotInitialisedException.class, () -> SdkHelpers.initSdk(null, null, true));
        // A fresh application has no stored key, so the start throws.
        assertThrows(SdkNotInitialisedException.class, () -> SdkHelpers.checkInitAndStart(context, 2));
    }

    /**
     * Only the outcome of the embedded key's check is looked at: a key that passes is stored
     * through the provider, so a later start finds it; a key that fails stores nothing.
     */
    @Test
    public void embeddedKeyCheckDecidesWhetherTheKeyIsStored() throws Exception {
        boolean passed;
        try {
            assertFalse(SdkHelpers.initSdk(context, new RequestConfig(null), true));
            passed = true;
        } catch (ApiKeyErrorException e) {
            passed = false;
        }
        if (!passed) {
            assertThrows(SdkNotInitialisedException.class, () -> SdkHelpers.checkInitAndStart(context, 2));
            return;
        }
        // The stored key may appear only after main-looper work, so the loop idles the looper and
        // retries about every 50 ms, up to roughly 200 tries.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                SdkHelpers.checkInitAndStart(context, 2);
                return;
            } catch (SdkNotInitialisedException e) {
                // Until the deadline passes, the exception is swallowed and the start is tried
                // again.
                if (System.currentTimeMillis() > deadline) {
                    fail("the checked key was never stored");
                }
                Thread.sleep(50);
            }
        }
    }
}

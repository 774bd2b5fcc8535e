package e.c.b.a;

import android.app.Application;

/**
 * Stand-in for the second SDK runtime that ContextSdkController drives (not served anywhere).
 * It keeps in memory the enabled and collection flags that the controller sets and gives them
 * back; it measures nothing.
 */
public class k_2 {

    public static final k_2 C3 = new k_2();

    public Application application;
    public boolean sdkEnabled;
    public boolean collectionEnabled;

    /** Binds the runtime to the host application. */
    public void N0(Application application) {
        this.application = application;
    }

    /** The store of the enabled flag. */
    public k_2 p() {
        return this;
    }

    public void j(boolean enabled) {
        sdkEnabled = enabled;
    }

    public boolean m() {
        return sdkEnabled;
    }

    /** The runtime's service; the stand-in has nothing to prepare. */
    public void l() {
    }

    /** The store of the collection flag. */
    public k_2 k0() {
        return this;
    }

    public void b(boolean enabled) {
        collectionEnabled = enabled;
    }
}

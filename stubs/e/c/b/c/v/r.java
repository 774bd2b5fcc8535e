package e.c.b.c.v;

import android.content.Context;
import android.os.Bundle;

import e.c.b.a.k_2;

/**
 * Stand-in for the second runtime's service starter. It keeps the last execution type it was
 * sent and the collection flag; it starts no service.
 */
public class r {

    public static final r a_4 = new r();

    public String executionType;

    public void a(Context context, Bundle bundle) {
        executionType = bundle.getString("EXECUTION_TYPE");
    }

    public void f(Context context, boolean enabled) {
        k_2.C3.collectionEnabled = enabled;
    }
}

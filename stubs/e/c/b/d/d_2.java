package e.c.b.d;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the second runtime's collection scheduler. It keeps whether collection is
 * scheduled; it schedules nothing.
 */
public class d_2 {

    public static final d_2 b = new d_2();
    public static final AtomicBoolean a_4 = new AtomicBoolean(true);

    public boolean scheduled;

    /** Whether the scheduler is free to schedule. */
    public boolean a() {
        return !scheduled;
    }

    public void b(Context context) {
        scheduled = true;
    }

    public void c(Context context) {
        scheduled = false;
    }
}

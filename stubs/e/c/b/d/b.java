package e.c.b.d;

import android.content.Context;

import e.c.b.a.k_2;

import java.util.UUID;

/**
 * Stand-in for the second runtime's facade. It answers from the state that the controller set
 * on the runtime; it checks no key and only notes that one was handed over.
 */
public class b {

    public static final b a_4 = new b();

    public static boolean initialised;
    public static String clientIdentifier;

    public static synchronized String a(Context context) {
        if (clientIdentifier == null) {
            clientIdentifier = UUID.randomUUID().toString();
        }
        return clientIdentifier;
    }

    public static boolean b(Context context) {
        return k_2.C3.collectionEnabled;
    }

    public static void c(Context context, String apiKey) {
        initialised = apiKey != null;
    }

    public static boolean d(Context context) {
        return k_2.C3.sdkEnabled;
    }
}

package e.b.a.b.m0;

/**
 * Part of the plain video player stand-in (see e.b.a.b.o0.k_2): its loading settings.
 */
public class c_2 {
    public static class c_3 {
        /**
         * Bytes read from the media stream at a time.
         */
        public static final int v = 16 * 1024;
    }
}

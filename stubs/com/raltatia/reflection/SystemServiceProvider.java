package com.raltatia.reflection;

import android.content.Context;

/**
 * Stand-in for the reflection library's source of service objects (the library is not served
 * anywhere): it hands out the context's system services by name.
 */
public class SystemServiceProvider {
    private final Context context;

    public SystemServiceProvider(Context context) {
        this.context = context;
    }

    /**
     * Null for a name the system does not know.
     */
    public Object getSystemService(String name) {
        return context.getSystemService(name);
    }
}

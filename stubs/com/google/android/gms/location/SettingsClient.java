package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' settings client. The SDK only creates it; the location settings are
 * read from LocationManager by the provider itself.
 */
public class SettingsClient {
    public SettingsClient(Context context) {
    }
}

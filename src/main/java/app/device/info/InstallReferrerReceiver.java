package app.device.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer that the store broadcasts after the app is installed
 * ("utm_source=...&utm_medium=...") and keeps it through ReferrerAttributes, whose
 * getAttributionValue gives the UTM values back.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ReferrerAttributes().storeInstallReferrer(intent.getStringExtra("referrer"));
    }
}

/*
 * Runs off the main thread to write an API key value through the SDK's content provider, under its
 * "api_key" path, and then starts the routine service with mode 2 when enabled is true and -1
 * otherwise. Both steps are skipped when SdkHelpers has no application context.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;

import app.helpers.SdkHelpers;

import com.raltatia.datacollection.RaltatiaContentProvider;

public class ApiKeyUpdateTask extends AsyncTask<Bundle, Void, Void> {

    public String apiKey;

    public boolean enabled;

    public ApiKeyUpdateTask(String apiKey, boolean enabled) {
        this.apiKey = apiKey;
        this.enabled = enabled;
    }

    @Override
    protected Void doInBackground(Bundle... params) {
        final int currentPid = Process.myPid();
        Context context = SdkHelpers.appContext;
        String apiKey = this.apiKey;
        if (context != null) {
            try {
                int pathCode = RaltatiaContentProvider.c;
                ContentValues cv = new ContentValues(1);
                cv.put("encrypted_api_key", apiKey);
                // The target URI is the provider's base URI for this context with "api_key"
                // appended; any exception from building it or from the update is swallowed.
                Uri uri = Uri.withAppendedPath(RaltatiaContentProvider.b(context), "api_key");
                context.getContentResolver().update(uri, cv, null, null);
            } catch (Exception e) {
            }
            // Runs even when the provider update failed.
            SdkHelpers.startRoutineService(context, enabled ? 2 : -1);
        }
        return null;
    }
}

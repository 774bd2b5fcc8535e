/*
 * Downloads the remote configuration at most once a day, writes it to default_config.json in the
 * app's files directory, and tells the config selector to reload it. fetchConfig builds the
 * fetcher from stored credentials and device details, then hands it to handleConfigResponse.
 * handleConfigResponse reports the outcome as an int wrapped in an AgeValidator. The download time
 * is stored in shared preferences, and a shared instance is reached through Holder.
 */
package app.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import e.c.a.apikey.ApiKeyParser;
import app.device.info.DeviceInfo;
import app.sdk.config.ConfigSource;
import app.telemetry.LocationPrefs;
import app.helpers.SdkHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RemoteConfigManager {
    /* private constructor */
    private RemoteConfigManager() { }



    /** Creates an empty config file in the app's files directory if none exists yet */
    public void createDefaultConfigFile(Context context) {
        // Uses the same file name that writeConfigFile later overwrites, so the reload in
        // handleConfigResponse finds a file even if no body has been written yet. A failed create
        // is silently ignored.
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + "default_config.json";

        //create a new file
        File configFile = new File(filePath);
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Both the fetcher and handleConfigResponse get the application context. The credentials are
     * reloaded from preferences on every call.
     */
    public AgeValidator fetchConfig(Context context, ConfigSelector configSelector) {
        ConfigFetcher configFetcher = new ConfigFetcher(context.getApplicationContext(),
                ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE),
                new NetworkOperatorInfo(),
                DeviceInfo.getInstance());
        return handleConfigResponse(context.getApplicationContext(), configFetcher,
                configSelector, LocationPrefs.Holder.INSTANCE);
    }

    /**
     * Synchronized so that concurrent calls on the shared instance cannot pass the expiry check
     * together and download twice. configFetcher must be a ConfigFetcher, because the cast below
     * throws ClassCastException, which is not caught.
     */
    public synchronized AgeValidator handleConfigResponse(Context context, ConfigSource configFetcher,
                                              ConfigSelector configSelector, LocationPrefs prefs) {
        int result;
        if (context == null) {
            result = -3; // WRONG_CONFIG_CONTEXT
            return new AgeValidator(result);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // the downloaded config is kept for one day
        long expireTime = prefs.getConfigDownloadTime() + DateUtils.DAY_IN_MILLIS;
        // Example: with a stored time of 1,000 ms, expireTime is 86,401,000 ms, and any call
        // before then returns -2 without touching the network.
        boolean isExpired = expireTime < currentTimeMillis;
        if (!isExpired) {
            result = -2; // CONFIG_ALREADY_DOWNLOADED
            return new AgeValidator(result);
        }

        createDefaultConfigFile(context);
        try {
            HttpResponse fetchedConfig = ((ConfigFetcher) configFetcher).fetchConfig();
            int responseCode = fetchedConfig.response.code();
            // Any 2xx code counts as success. A 304 falls through to the next branch.
            boolean unsuccessful = responseCode < 200 || responseCode >= 300;
            if (!unsuccessful) {
                String responseBody = fetchedConfig.readBody();
                // An empty body fails here and returns -4. A null body throws NullPointerException
                // inside writeConfigFile, which the catch below turns into -1.
                boolean isStored = writeConfigFile(context, responseBody);
                if (!isStored) {
                    result = -4; // WRITE_FILE_EXCEPTION
                    return new AgeValidator(result);
                }
                // The time is saved only after a successful write, so a failed write lets the next
                // call try again. The reload comes last so the selector reads the new file.
                saveDownloadTime();
                configSelector.loadConfigFromFile();
                result = 1; // FETCH_CONFIG_SUCCESSFUL;
                return new AgeValidator(result);
            } else if (responseCode == 304) {  // Not modified
                // A 304 also resets the one-day window, even though nothing is written.
                saveDownloadTime();
                result = 2; // SERVER_NOT_MODIFIED
                return new AgeValidator(result);
            } else {
                result = -1; // RESPONSE_HANDLER_ERROR
                return new AgeValidator(result);
            }
        } catch (IllegalStateException | IOException | NullPointerException e) {
            result = -1; // RESPONSE_HANDLER_ERROR;
            return new AgeValidator(result);
        }
    }

    /** Saves the time when the latest configuration file is downloaded */
    public void saveDownloadTime() {
        long currentTimeMillis = System.currentTimeMillis();
        Context context = SdkHelpers.appContext;
        // This uses SdkHelpers.appContext, not the context given to handleConfigResponse.
        SharedPreferences preferences = context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("config_download_time", currentTimeMillis).apply();
    }

    /**
     * Returns true only when the whole body was written. openFileOutput in MODE_PRIVATE replaces
     * any earlier contents. getBytes uses the platform default charset.
     */
    public boolean writeConfigFile(Context context, String configBody) {
        String filename = "default_config.json";
        FileOutputStream outputStream = null;
        boolean isStored = false;
        if (configBody.isEmpty()) {
            return false;
        }
        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(configBody.getBytes());
            isStored = true;
        } catch (IOException | NullPointerException e) {
            isStored = false;
        } finally {
            // Runs on both success and failure. The stream is still null if openFileOutput threw.
            SdkHelpers.closeQuietly(outputStream);
        }
        return isStored;
    }

    public static class Holder {
        /**
         * The nested holder class creates the instance only when Holder is first accessed.
         */
        public static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }
}

package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;
import android.os.AsyncTask;

import app.preferences.PreferencesManager;
import app.sdk.control.NdcSdkController;

/**
 * The app's Application. It keeps itself for the static getContext() and sets the data collection
 * SDK going: the SDK starts with its API key, then collects at the consent level the user gave.
 */
public class Application extends android.app.Application {

    private static Application instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferencesManager preferencesManager = new PreferencesManager(this);
        NdcSdkController sdkController = new NdcSdkController(this, preferencesManager);
        sdkController.enableSdk();
        boolean consent = preferencesManager.getConsentLevel() == PreferencesManager.ConsentLevel.ON.getValue();
        // After the task that enableSdk put on the serial executor has stored the key.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> sdkController.setEnabled(consent));
    }
}

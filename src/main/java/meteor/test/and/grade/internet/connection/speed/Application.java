package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;

/**
 * The app's Application. It keeps itself for the static getContext().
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
    }
}

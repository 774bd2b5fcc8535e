/*
 * Static helpers that read the app's package metadata, set up crash reporting once, decide from
 * device state whether collection is off or the device model is excluded, detect whether the
 * current process is a particular background process, and store the application context in
 * SdkHelpers. The methods share no state with one another except the blockedModels list used by
 * isBlockedDevice. initCrashReporting and setAppContext write to static fields of other classes.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import e.c.a.apikey.ApiKeyParser;
import app.core.CrashHandler;
import app.core.SentryReporter;
import app.device.info.DeviceInfo;
import app.helpers.SdkHelpers;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    public static int getVersionCode(Context context) {
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
            // -1 means the version could not be read, either because the package lookup failed or
            // because the context or its package manager was null.
            versionCode = -1;
        }

        return versionCode;
    }

    public static long getFirstInstallTime(Context context) {
        long firstInstallTime;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
            // 0 here means the install time is unknown.
            firstInstallTime = 0;
        }
        return firstInstallTime;
    }

    public static void initCrashReporting(Context applicationContext) {
        // Once a crash handler exists, later calls do nothing. The reporter is created before the
        // handler because the handler is constructed from it.
        if (CrashHandler.instance != null) {
            return;
        }
        String sentryUrl = ApiKeyParser.loadCredentials(LocationPrefs.Holder.INSTANCE).sentryUrl;
        if (SentryReporter.instance == null) {
            SentryReporter.instance = new SentryReporter(applicationContext, sentryUrl);
        }
        SentryReporter reporter = SentryReporter.instance;
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler(reporter);
        }
    }

    /**
     * Only a boxed Integer converts; any other value, including null or a Long, yields -1.
     */
    public static int toInt(Object value) {
        if (value instanceof Integer) {
            return (int) value;
        } else {
            return -1;
        }
    }

    public static boolean isCollectionOff() {
        DeviceInfo instance = DeviceInfo.getInstance();
        int runSpeed = instance.getRunSpeed();
        // Treats both -1 (never set) and 0 (set by cancelAll) as collection off.
        return runSpeed == -1 || runSpeed == 0;
    }

    public static boolean isBlockedDevice() {
        String deviceModel = Build.MODEL;
        String model = deviceModel != null ? deviceModel.toUpperCase() : "";
        // Both conditions must hold: the Android release is exactly "7.1.1", and the upper-cased
        // model is either in blockedModels or starts with the listed prefix. For example, a
        // lower-case "tecno x" still matches on that release.
        return Build.VERSION.RELEASE.equals("7.1.1") && (blockedModels.contains(model) || model.startsWith("TECNO"));
    }

    /**
     * Upper-case model names that isBlockedDevice compares for exact equality, so any entry added
     * here must be upper-case to ever match.
     */
    public static List<String> blockedModels = new ArrayList();

    static {
        blockedModels.add("Z982");
        blockedModels.add("N9560");
        blockedModels.add("N9137");
        blockedModels.add("ZTE BLADE A330");
    }

    public static boolean isNdcBackgroundProcess(Context context) {
        // Finds this process's entry by pid in the running-process list. A missing ActivityManager
        // or a null list is treated as empty, so the result is then false.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;
        if (am == null) {
            runningAppProcesses = new ArrayList<>();
        } else {
            runningAppProcesses = am.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                runningAppProcesses = new ArrayList<>();
            }
        }

        boolean contains = false;
        for (ActivityManager.RunningAppProcessInfo pi : runningAppProcesses) {
            if (pi.pid == pid) {
                // The process counts only if its name contains "ndc_background"; the loop stops at
                // the first pid match either way.
                contains = pi.processName != null && pi.processName.contains("ndc_background");
                break;
            }
        }

        return contains;
    }

    public static void setAppContext(Context context) {
        // An Application is stored as is; any other context is replaced by its application
        // context, so the stored context does not hold an activity.
        SdkHelpers.appContext = (context instanceof Application)
                ? context
                : context.getApplicationContext();
    }

    public static boolean supportsOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

/*
 * Takes one snapshot of the power and standby state of the device and of this app each time
 * perform is called. perform fills a fresh DeviceIdleResult from PowerManager, then from
 * UsageStatsManager through readUsageState, then from the process importance, and only then stores
 * it in result. retrieveResult notifies finish listeners and returns that last result, or null
 * before any perform. Columns whose service is missing or whose API level is too low stay out of
 * the map, and fillContentValues passes them as null.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.EnumMap;
import java.util.Map;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Reads the device idle and app standby state from PowerManager, UsageStatsManager and
 * ActivityManager.
 */
public class DeviceIdleMeasurement extends FinishListenerHub implements Instruction {
    public DeviceIdleResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        DeviceIdleResult result = new DeviceIdleResult();
        Context context = SdkHelpers.appContext;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager both power columns stay unset. Device idle also needs API 23.
        if (powerManager != null) {
            result.values.put(AppStateField.IS_POWER_SAVE_MODE, powerManager.isPowerSaveMode());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result.values.put(AppStateField.IS_DEVICE_IDLE, powerManager.isDeviceIdleMode());
            }
        }
        readUsageState(context, result);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the given object with this process's own state, so no list of
        // running processes is needed.
        ActivityManager.getMyMemoryState(process);
        // Lower importance values mean more important, so only a process at foreground importance
        // or above counts. For example, IMPORTANCE_FOREGROUND_SERVICE (125) is past the limit of
        // 100 and gives false.
        result.values.put(AppStateField.FOREGROUND_APP_PROCESS,
                process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    @SuppressLint("NewApi")
    public final void readUsageState(Context context, DeviceIdleResult result) {
        // isAppInactive needs API 23 and getAppStandbyBucket needs API 28. Below 23 both columns
        // stay unset, and from 23 to 27 only the first is filled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            result.values.put(AppStateField.IS_APP_INACTIVE, usageStatsManager.isAppInactive(context.getPackageName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The bucket is stored as the raw integer UsageStatsManager returns, without
                // mapping.
                result.values.put(AppStateField.APP_STANDBY_BUCKET, usageStatsManager.getAppStandbyBucket());
            }
        }
    }

    public enum AppStateField implements ColumnSpec {
        IS_APP_INACTIVE(3000000, Boolean.class),
        FOREGROUND_APP_PROCESS(3000000, Boolean.class),
        IS_DEVICE_IDLE(3000000, Boolean.class),
        IS_POWER_SAVE_MODE(3000000, Boolean.class),
        APP_STANDBY_BUCKET(3000000, Integer.class);

        public final Class type;
        public final int version;

        AppStateField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    public static class DeviceIdleResult implements MeasurementOutput {
        public final Map<AppStateField, Object> values = new EnumMap<>(AppStateField.class);

        @Override
        public ResultStatus getStatus() {
            // Always EMPTY: this state only fills columns.
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            for (AppStateField field : AppStateField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

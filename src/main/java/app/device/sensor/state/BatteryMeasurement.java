/*
 * Takes one snapshot of the sticky battery broadcast each time perform is called and turns it into
 * nine columns plus a low flag. perform fills a fresh BatteryResult before storing it.
 * retrieveResult notifies finish listeners and returns that last result, or null before any
 * perform. getStatus maps the low flag to a status: null gives EMPTY, true gives BATTERY_LOW and
 * false gives BATTERY_OKAY. fillContentValues writes every BatteryField and passes null for any
 * field missing from the map.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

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
 * Reads the battery from the sticky ACTION_BATTERY_CHANGED broadcast. Its status tells whether
 * the battery is low, for the BATTERY_LOW and BATTERY_OKAY events.
 */
public class BatteryMeasurement extends FinishListenerHub implements Instruction {
    public BatteryResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_BATTERY_LEVEL;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        BatteryResult result = new BatteryResult();
        // A null receiver only reads the sticky broadcast; with none yet every column stays null.
        Intent battery = SdkHelpers.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Level and scale default to -1 when the broadcast lacks them, and the fallback low
            // check then gives false. That check compares level*100 with scale*15 in integers, so
            // no percentage is rounded. For example, level 14 of scale 100 gives 1400 <= 1500 and
            // counts as low, while 16 gives 1600 and is okay. Level 30 of scale 200 is exactly 15
            // % and counts as low.
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            result.values.put(BatteryField.BT_LEVEL, level);
            result.values.put(BatteryField.BT_SCALE, scale);
            result.values.put(BatteryField.BT_HEALTH, battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            result.values.put(BatteryField.BT_PLUGGED, battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
            result.values.put(BatteryField.BT_STATUS, battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            result.values.put(BatteryField.BT_TECH, battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            result.values.put(BatteryField.BT_TEMP, battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            result.values.put(BatteryField.BT_VOLT, battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            result.values.put(BatteryField.BT_PRESENT, battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
            // The platform's own flag where it sends one (API 28), else the 15 % it uses by default.
            result.low = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && battery.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)
                    ? battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)
                    : level >= 0 && scale > 0 && level * 100 <= scale * 15;
        }
        // The result is stored only once it is complete. Without a broadcast it is still a fresh
        // result, with an empty map and low left null.
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    public enum BatteryField implements ColumnSpec {
        BT_LEVEL(3000000, Integer.class),
        BT_SCALE(3000000, Integer.class),
        BT_HEALTH(3000000, Integer.class),
        BT_PLUGGED(3000000, Integer.class),
        BT_STATUS(3000000, Integer.class),
        BT_TECH(3000000, String.class),
        BT_TEMP(3000000, Integer.class),
        BT_VOLT(3000000, Integer.class),
        BT_PRESENT(3000000, Boolean.class);

        public final Class type;
        public final int version;

        BatteryField(int version, Class type) {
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

    public static class BatteryResult implements MeasurementOutput {
        public final Map<BatteryField, Object> values = new EnumMap<>(BatteryField.class);
        /**
         * Null until a battery broadcast was read.
         */
        public Boolean low;

        @Override
        public ResultStatus getStatus() {
            // For example, a broadcast at 10 % gives low true and so BATTERY_LOW. With no
            // broadcast, low stays null and the status is EMPTY, even though a result object
            // exists.
            return low == null ? ResultStatus.EMPTY : low ? ResultStatus.BATTERY_LOW : ResultStatus.BATTERY_OKAY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            for (BatteryField field : BatteryField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

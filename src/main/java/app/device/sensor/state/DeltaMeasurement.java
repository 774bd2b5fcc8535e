/*
 * Measures how many bytes this app's uid sent and received over delay milliseconds. perform reads
 * the uid counters and the elapsed clock, schedules a one-shot TimerTask for delay milliseconds
 * later, and stores an empty DeltaResult in result right away. The task later writes the three
 * differences into that same object from the timer thread. The result is therefore complete only
 * after the task has run.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.FinishListenerHub;
import app.device.sensor.MeasurementType;
import app.device.sensor.instruction.Instruction;
import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * Counts this app's own traffic (TrafficStats by uid) over delay milliseconds, the same interval
 * as DataUsageMeasurement. Until the second reading every column is null.
 */
public class DeltaMeasurement extends FinishListenerHub implements Instruction {
    public DeltaResult result;

    public int delay;

    public DeltaMeasurement(int delay) {
        this.delay = delay;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeRequired() {
        // The extra 100 ms gives the timer task time to run before the result is read after
        // getTimeRequired. For example, a delay of 5000 gives 5100.
        return delay + 100;
    }

    @Override
    public void perform(AnalyticsEvent event) {
        DeltaResult result = new DeltaResult();
        final int uid = Process.myUid();
        final long rxStart = TrafficStats.getUidRxBytes(uid);
        final long txStart = TrafficStats.getUidTxBytes(uid);
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // interval column holds the real time between the two readings. For example, a 5000 ms
        // delay might record 5003.
        final long start = SystemClock.elapsedRealtime();
        // A daemon timer, so it holds no thread once the reading is taken.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                // Each delta is the end counter minus the start counter. For example, 1,200,000
                // then 1,450,000 gives 250,000 bytes received.
                result.values.put(AppDataUsageField.DT_APP_DELTA_RX_BYTES, TrafficStats.getUidRxBytes(uid) - rxStart);
                result.values.put(AppDataUsageField.DT_APP_DELTA_TX_BYTES, TrafficStats.getUidTxBytes(uid) - txStart);
                result.values.put(AppDataUsageField.DT_APP_DELTA_INTERVAL, SystemClock.elapsedRealtime() - start);
            }
        }, delay);
        this.result = result;
    }

    @Override
    public MeasurementOutput retrieveResult() {
        notifyFinish();
        return result;
    }

    public enum AppDataUsageField implements ColumnSpec {
        DT_APP_DELTA_RX_BYTES(3000000, Long.class),
        DT_APP_DELTA_TX_BYTES(3000000, Long.class),
        DT_APP_DELTA_INTERVAL(3000000, Long.class);

        public final Class type;
        public final int version;

        AppDataUsageField(int version, Class type) {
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

    public static class DeltaResult implements MeasurementOutput {
        public final Map<AppDataUsageField, Object> values = new EnumMap<>(AppDataUsageField.class);

        @Override
        public ResultStatus getStatus() {
            // Always EMPTY: only the columns carry the reading.
            return ResultStatus.EMPTY;
        }

        @Override
        public ContentValues fillContentValues(ContentValues contentValues) {
            for (AppDataUsageField field : AppDataUsageField.values()) {
                SdkHelpers.putContentValue(contentValues, field.getName(), values.get(field));
            }
            return contentValues;
        }
    }
}

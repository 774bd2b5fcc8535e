/*
 * Sends real broadcasts through Robolectric's main looper and checks both the receiver's static
 * flag and the scheduler's view of it. It starts from the ON broadcast and ends with a finishing
 * transfer, whose OFF broadcast must be delivered before the checks.
 */
package app.datacollection.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.device.sensor.FinishListener;
import app.helpers.SdkHelpers;
import app.schedule.EventScheduler;
import app.schedule.EventScheduler.ScheduleEvent;

/**
 * The intensive-transfer flag as a transfer test sets it, the manifest's receiver takes the
 * broadcasts, and the scheduler reads it through its CHECK_INTENSIVE_DATA_TRANSFER measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class IntensiveTransferStopperTest {

    @Test
    public void transferBroadcastsSetAndClearTheFlagTheSchedulerReads() {
        Application app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        EventScheduler scheduler = new EventScheduler();
        // The flag is static and outlives a test, so it is reset before the first broadcast.
        IntensiveDataTransferReceiver.intensiveTransferEnabled.set(false);

        app.sendBroadcast(new Intent("com.raltatia.action.INTENSIVE_DATA_TRANSFER_ON").setClass(app, IntensiveDataTransferReceiver.class));
        // The broadcast reaches the receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduler.hasMeasurementRelatedToEvent(ScheduleEvent.INTENSIVE_DATA_TRANSFER_ON));

        // A transfer test finishing: the OFF broadcast goes out before its listeners are told.
        IntensiveTransferStopper transfer = new IntensiveTransferStopper();
        final List<String> finished = new ArrayList<>();
        transfer.addOnFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                finished.add("finished");
            }
        });
        transfer.enableIntensiveDataTransfer();
        // notifyFinish both tells the listener and sends the OFF broadcast. A second idle is
        // needed for that broadcast to reach the receiver.
        transfer.notifyFinish();
        shadowOf(Looper.getMainLooper()).idle();

        // The listener runs exactly once. The flag is cleared, and the scheduler then relates its
        // measurement to the OFF event and no longer to ON.
        assertEquals(1, finished.size());
        assertFalse(IntensiveDataTransferReceiver.intensiveTransferEnabled.get());
        assertTrue(scheduler.hasMeasurementRelatedToEvent(ScheduleEvent.INTENSIVE_DATA_TRANSFER_OFF));
        assertFalse(scheduler.hasMeasurementRelatedToEvent(ScheduleEvent.INTENSIVE_DATA_TRANSFER_ON));
    }
}

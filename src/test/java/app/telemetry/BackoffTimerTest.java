/*
 * Checks BackoffTimer.nextDelay, which starts at 15000, multiplies by 1.5 on each call (15000,
 * 22500, 33750) and then stays at 600000.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackoffTimerTest {

    @Test
    public void delaysGrowByHalfUntilTheCap() {
        BackoffTimer timer = new BackoffTimer();
        assertEquals(15000, timer.nextDelay());
        assertEquals(22500, timer.nextDelay());
        assertEquals(33750, timer.nextDelay());
        long last = 0;
        for (int i = 0; i < 20; i++) {
            last = timer.nextDelay();
        }
        assertEquals(600000, last);
    }
}

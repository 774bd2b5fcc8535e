package app.measurement.scheduling;

import android.content.Context;

import app.helpers.SdkHelpers;

import java.util.Random;

public class RandomOffsetScheduler
{
    /**
     * Loads the offset from preferences on first use. If none is stored, it picks one and persists
     * it.
     */
    public static int getRandomOffset()
    {
        // 46800000 marks an offset that has not been chosen yet
        if (randomOffset == null || randomOffset == 46800000)
        {
            randomOffset = SdkHelpers.appContext.getSharedPreferences("oscontribution",
                    Context.MODE_PRIVATE)
                    .getInt("pref_random_12_hour_offset",
                            46800000);

            if (randomOffset == 46800000)
            {
                Random r = new Random();
                // The range is -43200000 to 43199999 ms, within plus or minus twelve hours, so it
                // never equals the sentinel.
                randomOffset = r.nextInt(86400000) - 43200000;
                SdkHelpers.appContext.getSharedPreferences("oscontribution",
                        Context.MODE_PRIVATE)
                        .edit()
                        .putInt("pref_random_12_hour_offset", randomOffset)
                        .apply();
            }
        }

        return randomOffset;
    }

    /**
     * Calculate the start of the next day after the specified time,
     * shifted back by the offset, moved one day later if that lies before the specified time.
     * @param ms current time in utc milliseconds
     * @return ms
     */
    public static long nextDayStart(long ms,
                                      final long offset)
    {
        // Example: ms = 1.5 days and offset = 0.75 days give 2 - 0.75 = 1.25 days, which is before
        // ms, so 2.25 days is returned. The result is an absolute time, not a duration, and with
        // offset 0 an exact day boundary returns ms itself.
        double days = ms / 8.64E07;
        long next = (long) Math.ceil(days) * 86400000L - offset;
        if(next < ms)
            next = next + 86400000L;
        return next;
    }

    public static Integer randomOffset = 46800000;

    public static long lastSendTime;

    public static long lastCheckTime;
}

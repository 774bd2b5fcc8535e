/*
 * Runs the core-reading send off the main thread when its alarm broadcast arrives.
 */
package com.raltatia.datacollection.sending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Below API 26: the alarm that runs the first core send of SendingCoreService.
 */
public class SendingCoreReceiver extends BroadcastReceiver {

    public static int receiverId = 20191009;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast alive past onReceive until finish() is called after the send
        // on the worker thread.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendingCoreService.sendCoreReadings(appContext);
                result.finish();
            }
        }).start();
    }
}

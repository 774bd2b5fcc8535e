package com.raltatia.datacollection.measurements;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.device.sensor.MeasurementCore;
import app.device.sensor.MessengerBroadcaster;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bound service that hands each core measurement result on to its clients. A client registers
 * the Messenger in replyTo with what = 1 and removes it with what = 2; while registered it gets a
 * what = 3 message per result.
 */
public class CoreMeasurementListenerService extends Service {

    public final Set<Messenger> clients = new CopyOnWriteArraySet<>();
    public MessengerBroadcaster broadcaster;

    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message without replyTo names no client and is ignored.
            if (msg.replyTo == null) {
                return;
            }
            if (msg.what == 1) {
                clients.add(msg.replyTo);
            } else if (msg.what == 2) {
                clients.remove(msg.replyTo);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = new MessengerBroadcaster(this, clients);
        MeasurementCore.resultListeners.add(broadcaster);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        MeasurementCore.resultListeners.remove(broadcaster);
        clients.clear();
        super.onDestroy();
    }
}

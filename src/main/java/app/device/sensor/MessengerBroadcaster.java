/*
 * On each single result, sends a bare Message with what set to 3 and no payload to every Messenger
 * in the set the caller passed in, which is held without copying; the result itself is not
 * forwarded, and batched results are ignored.
 */
package app.device.sensor;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.device.measure.ResultListener;
import app.sdk.data.result.MeasurementOutput;
import com.raltatia.datacollection.measurements.CoreMeasurementListenerService;

import java.util.List;
import java.util.Set;

public class MessengerBroadcaster implements ResultListener {

    public final CoreMeasurementListenerService service;
    public final Set<Messenger> clients;

    public MessengerBroadcaster(CoreMeasurementListenerService service,
            Set<Messenger> clients) {

        this.service = service;
        this.clients = clients;
    }

    @Override public void onResult(MeasurementOutput measurement) {

        for (Messenger client : clients) {

            Message message = new Message();
            message.what = 3;
            // A RemoteException from a client whose process is gone is dropped so the loop still
            // reaches the remaining clients.
            try {
                client.send(message);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override public void onResults(List<MeasurementOutput> measurements) {

    }
}

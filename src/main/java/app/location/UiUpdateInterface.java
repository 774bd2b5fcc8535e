/*
 * Binder stub through which clients start and stop location-driven UI updates and register or
 * unregister UiUpdateCallback listeners. Each numbered transaction casts this to
 * UiUpdaterService.ServiceBinder to reach the service's LocationTracker or listener list, so only
 * that subclass can serve them. None of those codes writes a reply.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.UiUpdaterService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class UiUpdateInterface extends Binder implements IInterface {

    public UiUpdateInterface() {
        this.attachInterface(this, "com.raltatia.datacollection.internal.IUiUpdateInterface");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("com.raltatia.datacollection.internal.IUiUpdateInterface");
                return true;

            case 1: {
                data.enforceInterface("com.raltatia.datacollection.internal.IUiUpdateInterface");
                LocationTracker tracker = ((UiUpdaterService.ServiceBinder) this).service.tracker;
                // Start only once: location updates plus a UI refresh every 500 ms
                if (!tracker.started.getAndSet(true)) {
                    // getAndSet(true) tests and sets the flag in one atomic step, so two
                    // concurrent code 1 calls cannot both reach this point.
                    ExecutorService starter = Executors.newSingleThreadExecutor();
                    starter.submit(new LocationStartTask(tracker));
                    // shutdown lets the submitted LocationStartTask run to completion but refuses
                    // new tasks, so the thread ends once registration is done.
                    starter.shutdown();
                    (tracker.scheduler = Executors.newSingleThreadScheduledExecutor())
                            .scheduleAtFixedRate(new UiUpdateTask(tracker), 0L, 500L, TimeUnit.MILLISECONDS);
                }
                return true;
            }

            case 2:
                data.enforceInterface("com.raltatia.datacollection.internal.IUiUpdateInterface");
                ((UiUpdaterService.ServiceBinder) this).service.tracker.stopUpdates();
                return true;

            case 3: {
                data.enforceInterface("com.raltatia.datacollection.internal.IUiUpdateInterface");
                // asInterface gives a new Proxy for a remote binder on each call.
                UiUpdateCallback callback = UiUpdateCallback.Stub
                        .asInterface(data.readStrongBinder());
                UiUpdaterService.ServiceBinder binder = (UiUpdaterService.ServiceBinder) this;
                binder.service.listeners.add(callback);
                return true;
            }

            case 4: {
                data.enforceInterface("com.raltatia.datacollection.internal.IUiUpdateInterface");
                UiUpdateCallback callback = UiUpdateCallback.Stub
                        .asInterface(data.readStrongBinder());
                UiUpdaterService.ServiceBinder binder = (UiUpdaterService.ServiceBinder) this;
                // In a collection that matches by equals, this finds the entry added by code 3,
                // because Proxy equality goes by the wrapped binder rather than by object
                // identity.
                binder.service.listeners.remove(callback);
                return true;
            }

            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

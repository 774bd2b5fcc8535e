/*
 * Binder contract for starting a speed test in another process and passing a callback for its
 * progress and results. Proxy.startTest writes the descriptor token, the flag as 1 or 0 and the
 * callback's binder, then sends code 1 one way. Stub.onTransact reads them in that order, turns
 * the binder back into a SpeedTestCallback and calls startTest on the implementing subclass.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpeedTestInterface extends IInterface {
    void startTest(boolean useAlternativeServer,
            SpeedTestCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements SpeedTestInterface {
        public Stub() {
            attachInterface(this, "com.raltatia.datacollection.internal.ISpeedTestInterface");
        }



        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.raltatia.datacollection.internal.ISpeedTestInterface");
                    return true;
                case 1:
                    data.enforceInterface("com.raltatia.datacollection.internal.ISpeedTestInterface");
                    // Any nonzero int is read as true, which matches the 1 or 0 that Proxy writes.
                    boolean useAlternativeServer = data.readInt() != 0;
                    // A null callback travels as a null binder and reaches startTest as null.
                    IBinder callbackBinder = data.readStrongBinder();
                    SpeedTestCallback callback;
                    if (callbackBinder == null) {
                        callback = null;
                    } else {
                        // Use the local implementation when in the same process, else a proxy
                        IInterface local = callbackBinder
                                .queryLocalInterface("com.raltatia.datacollection.internal.ISpeedTestCallback");
                        callback = local instanceof SpeedTestCallback ? (SpeedTestCallback) local
                                : new SpeedTestCallback.Stub.Proxy(callbackBinder);
                    }
                    this.startTest(useAlternativeServer, callback);
                    // Nothing goes into reply: the call is one way, and results come back only
                    // through the callback.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements SpeedTestInterface {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void startTest(boolean useAlternativeServer,
                    SpeedTestCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(
                            "com.raltatia.datacollection.internal.ISpeedTestInterface");
                    _data.writeInt(useAlternativeServer ? 1 : 0);
                    // asBinder sends a local Stub itself or, for a Proxy, the remote binder it
                    // wraps, so the receiver calls back to whoever owns that callback.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

}

/*
 * Binder callback that delivers UiFieldsForOs snapshots to a listener. Proxy.onUiUpdate writes the
 * token, a 1/0 presence marker and the fields, then sends code 1 one way. Stub.onTransact reads
 * them back and calls onUiUpdate. asInterface turns a received binder into a UiUpdateCallback.
 * Proxy's equals and hashCode make proxies for the same binder compare equal, so a collection can
 * find a client again.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

public interface UiUpdateCallback extends IInterface {
    public void onUiUpdate(UiFieldsForOs uiFieldsForOs) throws RemoteException;

    public abstract class Stub extends Binder implements UiUpdateCallback {
        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.IUiUpdateCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.raltatia.datacollection.internal.IUiUpdateCallback");
                    return true;
                case 1: {
                    data.enforceInterface("com.raltatia.datacollection.internal.IUiUpdateCallback");
                    // The 1/0 marker that Proxy writes says whether a UiFieldsForOs body follows.
                    UiFieldsForOs uiFields = data.readInt() != 0 ? UiFieldsForOs.CREATOR.createFromParcel(data) : null;
                    this.onUiUpdate(uiFields);
                    return true;
                }
                default:
                    // Other codes are left to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Null gives null. A binder in the same process yields its own UiUpdateCallback, and any
         * other binder yields a new Proxy on every call; Proxies of one binder are equal.
         */
        public static UiUpdateCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // Any binder whose local interface is not a UiUpdateCallback, including one from
            // another process, is wrapped in a Proxy.
            return (obj.queryLocalInterface("com.raltatia.datacollection.internal.IUiUpdateCallback") instanceof UiUpdateCallback)
                            ? (UiUpdateCallback) obj.queryLocalInterface(
                                    "com.raltatia.datacollection.internal.IUiUpdateCallback")
                            : new Proxy(obj);
        }

        public static class Proxy implements UiUpdateCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * asInterface makes a new Proxy on every call, so one remote client is known again by
             * its binder.
             */
            @Override
            public boolean equals(Object other) {
                return other instanceof Proxy && ((Proxy) other).remote == remote;
            }

            @Override
            public int hashCode() {
                // Consistent with equals: equal proxies share the remote binder, so their hashes
                // match.
                return remote.hashCode();
            }

            /**
             * The fields are written right after the marker with flags 0; a null value sends only
             * the 0 marker.
             */
            public void onUiUpdate(UiFieldsForOs uiFields) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.raltatia.datacollection.internal.IUiUpdateCallback");
                    if (uiFields != null) {
                        _data.writeInt(1);
                        uiFields.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One way: the call returns without waiting for the listener, and exceptions
                    // thrown by the listener never come back.
                    remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}

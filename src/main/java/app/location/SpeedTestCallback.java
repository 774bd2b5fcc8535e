/*
 * Binder callback that carries speed test progress and results one way between processes. Proxy
 * flattens each call into a Parcel under the descriptor token with a transaction code, 1 for
 * onResult and 2 for onProgress. Stub.onTransact reads the same values back in the same order and
 * calls the matching method on the receiving object. Both sides must agree on the codes, the token
 * and the field order. No reply is ever written, so a caller never gets a value or a remote
 * exception back.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.speedtest.core.TestState;

public interface SpeedTestCallback extends IInterface {

    /**
     * Called when a speed test progress notification is sent.
     */
    void onProgress(int progression) throws RemoteException;

    /**
     * Called when a speed test result is available.
     */
    void onResult(SpeedTestResult result,
            TestState state) throws RemoteException;

    /**
     * Receiving side: a subclass supplies onProgress and onResult, and attachInterface lets a
     * same-process queryLocalInterface return this object itself.
     */
    abstract class Stub extends Binder implements SpeedTestCallback {
        public Stub() {
            attachInterface(this, "com.raltatia.datacollection.internal.ISpeedTestCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            SpeedTestResult result = null;
            TestState state = null;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.raltatia.datacollection.internal.ISpeedTestCallback");
                    return true;
                case 1:
                    // enforceInterface throws SecurityException when the sender's token differs,
                    // so a mismatched caller never reaches onResult.
                    data.enforceInterface("com.raltatia.datacollection.internal.ISpeedTestCallback");
                    // A 0 marker leaves result null. A 1 marker means the SpeedTestResult fields
                    // follow in writeToParcel order, and state can only be read once all of them
                    // have been consumed.
                    if (data.readInt() != 0) {
                        result = SpeedTestResult.CREATOR.createFromParcel(data);
                    }

                    if (data.readInt() != 0) {
                        state = TestState.CREATOR.createFromParcel(data);
                    }

                    this.onResult(result, state);
                    return true;
                case 2:
                    data.enforceInterface("com.raltatia.datacollection.internal.ISpeedTestCallback");
                    var percent = data.readInt();
                    this.onProgress(percent);
                    return true;
                default:
                    // Other codes, including the framework's own, are left to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side wrapping a remote binder. Each call obtains a fresh Parcel and recycles it
         * in finally, even when transact throws.
         */
        public static class Proxy implements SpeedTestCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onProgress(int percent) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.raltatia.datacollection.internal.ISpeedTestCallback");
                    _data.writeInt(percent);

                    // One-way, so no reply parcel is needed and the call returns
                    // without waiting for onProgress to run.
                    this.remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onResult(SpeedTestResult result, TestState state) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.raltatia.datacollection.internal.ISpeedTestCallback");
                    // Writes the 1/0 presence marker that onTransact reads before each object. The
                    // result must come before state.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}

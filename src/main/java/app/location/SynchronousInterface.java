/*
 * Binder contract whose stub serves four transaction codes directly besides the single setSyncMode
 * method. Code 1 returns a device id time string, codes 2 and 4 start the SDK with different
 * arguments, and code 5 stores an auto-export setting. Only setSyncMode has a Proxy method, and it
 * is sent one way as code 3. Codes 2, 4 and 5 cast this stub to SynchronousService.ServiceBinder
 * to reach the service's application context, so the stub must be that subclass for them to work.
 */
package app.location;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.internal.SynchronousService;

import app.device.info.DeviceInfo;
import app.helpers.SdkHelpers;

public interface SynchronousInterface extends IInterface {
    void setSyncMode(int mode) throws RemoteException;


    abstract class Stub extends Binder implements SynchronousInterface {

        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.ISynchronousInterface");
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.raltatia.datacollection.internal.ISynchronousInterface");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                    // Code 1 is the only two-way call here. The caller must pass a reply parcel,
                    // run readException on it, and then read the string.
                    String _result = DeviceInfo.getInstance().getDeviceIdTime();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                    // Throws ClassCastException unless this stub is a
                    // SynchronousService.ServiceBinder.
                    SynchronousService.ServiceBinder binder = (SynchronousService.ServiceBinder) this;
                    try {
                        // Passes 0 as the second argument, where code 4 passes DeviceInfo's run
                        // speed; otherwise the two codes do the same thing.
                        SdkHelpers.checkInitAndStart(binder.service.getApplicationContext(), 0);
                    } catch (SdkNotInitialisedException e) {
                        // Ignored while the SDK is not initialised
                    }
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                    int syncMode = data.readInt();
                    this.setSyncMode(syncMode);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                    SynchronousService.ServiceBinder binder = (SynchronousService.ServiceBinder) this;
                    try {
                        SdkHelpers.checkInitAndStart(binder.service.getApplicationContext(),
                                DeviceInfo.getInstance().getRunSpeed());
                    } catch (SdkNotInitialisedException e) {
                        // Ignored while the SDK is not initialised
                    }
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                    // A nonzero int means true.
                    boolean exportState = data.readInt() != 0;
                    // Overwrites the static SdkHelpers context and flag for the whole process
                    // before the flag is saved.
                    SdkHelpers.appContext = ((SynchronousService.ServiceBinder) this).service.getApplicationContext();
                    SdkHelpers.autoExport = exportState;
                    // apply() writes the preference in the background, so the call returns before
                    // the value is on disk; the in-memory flag is already set.
                    SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                            .putBoolean("autoExport", exportState).apply();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements SynchronousInterface {
            public IBinder remote;


            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * The mode goes as code 3, one way, as the single int that onTransact reads.
             */
            public void setSyncMode(int syncMode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.raltatia.datacollection.internal.ISynchronousInterface");
                    data.writeInt(syncMode);
                    this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

        }

    }
}

/*
 * Binder contract for sending a user's survey answer to another process, plus a report transaction
 * handled inside the stub itself. Proxy.submitSurvey writes the token, four strings and an int,
 * then sends code 2 one way. Stub.onTransact reads them back in the same order and calls
 * submitSurvey on the subclass. Code 1 has no interface method: the stub builds a problem report
 * from an int and a long and dispatches an analytics event for it within onTransact.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.EventDispatcher;
import app.device.sensor.MeasurementType;
import app.device.sensor.state.ProblemReport;

public interface SurveyInterface extends IInterface {

    public abstract void submitSurvey(String packageName, String activityName,
            String experience, String comment, int lastUsed) throws RemoteException;

    static abstract class Stub extends Binder implements SurveyInterface {

        /**
         * Each call obtains its own Parcel and recycles it in finally, even if transact throws.
         */
        public static class Proxy implements SurveyInterface {

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void submitSurvey(String packageName, String activityName, String experience,
                    String comment, int lastUsed) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.raltatia.datacollection.internal.ISurveyInterface");
                    data.writeString(packageName);
                    data.writeString(activityName);
                    data.writeString(experience);
                    data.writeString(comment);
                    // lastUsed goes after the four strings, and Stub reads it last.
                    data.writeInt(lastUsed);
                    remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

        }

        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.ISurveyInterface");
        }

        @Override
        public boolean onTransact(int i, Parcel data, Parcel reply, int j) throws RemoteException {
            switch (i) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.raltatia.datacollection.internal.ISurveyInterface");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISurveyInterface");
                    // The sender must write the int before the long. The int is mapped through
                    // ProblemReport.LocationContext.from.
                    int locationContext = data.readInt();
                    long timeAfterEvent = data.readLong();
                    ProblemReport problemReportData = new ProblemReport();
                    problemReportData.locationContext = ProblemReport.LocationContext.from(locationContext);
                    // The event carries the fixed name and MeasurementType.CORE_X_REPORT, and its
                    // timeAfterEvent comes from the parcel's long.
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent("locn-rep-post-speedtest", MeasurementType.CORE_X_REPORT, true);
                    analyticsEvent.timeAfterEvent = timeAfterEvent;
                    // A new dispatcher is built around this report on each transaction; the stub
                    // keeps nothing between calls.
                    EventDispatcher eventDispatcher = new EventDispatcher(problemReportData);
                    eventDispatcher.perform(analyticsEvent);
                    // Neither code writes a reply, so callers get no result back.
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.raltatia.datacollection.internal.ISurveyInterface");
                    String packageName = data.readString();
                    String activityName = data.readString();
                    String experience = data.readString();
                    String comment = data.readString();
                    int lastUsed = data.readInt();
                    this.submitSurvey(packageName, activityName, experience, comment, lastUsed);
                    return true;
                }
                default: {
                    // Other codes are left to Binder.
                    return super.onTransact(i, data, reply, j);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

}

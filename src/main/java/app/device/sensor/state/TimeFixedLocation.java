/*
 * Copies the fields of an Android Location into plain public fields and passes them between
 * processes as a Parcelable. The Location constructor normalises the fix's elapsed time to
 * milliseconds. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order for CREATOR to rebuild an equal object.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * {@link Location} converted to uniform format with correct elapsedRealtimeMillis field
 */
public class TimeFixedLocation implements Parcelable {
    public String provider;

    /**
     * These stay zero until set; the Location constructor always sets them, while the
     * provider-only constructor leaves them.
     */
    public long elapsedRealtimeMillis = 0;
    public long timeMillis = 0;

    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;

    public float speed = 0;
    public float bearing = 0;
    public float accuracy = 0;

    /**
     * A value of -1 means no satellite count was found, because the Location had no extras or its
     * extras lacked "satellites".
     */
    public int satelliteCount = -1;
    public boolean fromMockProvider; // API 18

    public static final Parcelable.Creator<TimeFixedLocation> CREATOR =
            new Parcelable.Creator<TimeFixedLocation>() {
                @Override
                public TimeFixedLocation createFromParcel(Parcel source) {
                    return new TimeFixedLocation(source);
                }

                @Override
                public TimeFixedLocation[] newArray(int size) {
                    return new TimeFixedLocation[size];
                }
            };

    /**
     * Every other field keeps its default, including satelliteCount at -1 and fromMockProvider
     * false.
     */
    public TimeFixedLocation(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "TimeFixedLocation{" +
                "provider='" + provider + '\'' +
                ", elapsedRealtimeMillis=" + elapsedRealtimeMillis +
                ", timeMillis=" + timeMillis +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", accuracy=" + accuracy +
                ", satelliteCount=" + satelliteCount +
                ", fromMockProvider=" + fromMockProvider +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeLong(elapsedRealtimeMillis);
        dest.writeLong(timeMillis);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeFloat(accuracy);
        dest.writeInt(satelliteCount);
        // The boolean is written as an int, 1 for true and 0 for false, which matches the == 1
        // test when reading.
        dest.writeInt(fromMockProvider ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressLint("NewApi")
    public TimeFixedLocation(Location location) {
        provider = location.getProvider();
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 17 the fix's own elapsed time is converted with truncation, e.g. 1,234,567,890
        // ns becomes 1234 ms. Below that, getElapsedRealtimeNanos does not exist, so the time of
        // conversion is used instead.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long elapsedNanos = location.getElapsedRealtimeNanos();
            elapsedRealtimeMillis = TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
        } else {
            elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        }
        timeMillis = location.getTime();
        accuracy = location.getAccuracy();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fromMockProvider = location.isFromMockProvider();
        }
        // Without extras satelliteCount stays -1; with extras but no "satellites" key, getInt's
        // default gives -1 as well.
        if (location.getExtras() != null) {
            satelliteCount = location.getExtras().getInt("satellites", -1);
        }
    }

    /**
     * Fields are read in exactly writeToParcel's order; adding a field means changing both
     * methods, or every later value is read misaligned.
     */
    public TimeFixedLocation(Parcel in) {
        this.provider = in.readString();
        this.elapsedRealtimeMillis = in.readLong();
        this.timeMillis = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.speed = in.readFloat();
        this.bearing = in.readFloat();
        this.accuracy = in.readFloat();
        this.satelliteCount = in.readInt();
        this.fromMockProvider = in.readInt() == 1;
    }
}

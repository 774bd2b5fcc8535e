package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import app.sdk.ProcessEnvironment;

/**
 * {@link Location} converted to uniform format with correct elapsedRealtimeMillis field
 */
public class TimeFixedLocation implements Parcelable {
    public String mProvider;

    /**
     * Set from the fix's elapsed-realtime timestamp when available. See the Location constructor.
     */
    public long mElapsedRealTimeMillis = 0;
    public long mTimeMillis = 0;

    public double mLatitude = 0;
    public double mLongitude = 0;
    public double mAltitude = 0;

    public float mSpeed = 0;
    public float mBearing = 0;
    public float mAccuracy = 0;

    /**
     * -1 means the location extras had no "satellites" entry, or there were no extras.
     */
    public int mSatelliteCount = -1;
    public boolean mIsFromMockProvider; // API 18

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

    public TimeFixedLocation(String provider) {
        mProvider = provider;
    }

    @Override
    public String toString() {
        return "TimeFixedLocation{" +
                "mProvider='" + mProvider + '\'' +
                ", mElapsedRealTimeMillis=" + mElapsedRealTimeMillis +
                ", mTimeMillis=" + mTimeMillis +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mAltitude=" + mAltitude +
                ", mSpeed=" + mSpeed +
                ", mBearing=" + mBearing +
                ", mAccuracy=" + mAccuracy +
                ", mSatelliteCount=" + mSatelliteCount +
                ", mIsFromMockProvider=" + mIsFromMockProvider +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProvider);
        dest.writeLong(mElapsedRealTimeMillis);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mBearing);
        dest.writeFloat(mAccuracy);
        dest.writeInt(mSatelliteCount);
        // Written as 1 or 0. The reader treats only 1 as true.
        dest.writeInt(mIsFromMockProvider ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressLint("NewApi")
    public TimeFixedLocation(Location location) {
        mProvider = location.getProvider();
        ProcessEnvironment.getInstance().getClass();
        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 17 and above the fix's own timestamp is used, truncated from nanoseconds:
        // 5,000,000,999 ns gives 5000 ms. Below 17 it is the clock at conversion time, not at the
        // fix.
        if (sdkVersion >= 17) {
            long elapsedNanos = location.getElapsedRealtimeNanos();
            mElapsedRealTimeMillis = TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
        } else {
            mElapsedRealTimeMillis = SystemClock.elapsedRealtime();
        }
        mTimeMillis = location.getTime();
        mAccuracy = location.getAccuracy();
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mSpeed = location.getSpeed();
        mBearing = location.getBearing();
        ProcessEnvironment.getInstance().getClass();
        // Below API 18 the flag stays false.
        if (sdkVersion >= 18) {
            mIsFromMockProvider = location.isFromMockProvider();
        }
        // getExtras can return null; the count then stays -1.
        if (location.getExtras() != null) {
            mSatelliteCount = location.getExtras().getInt("satellites", -1);
        }
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, so a change to either must be
     * mirrored in the other.
     */
    public TimeFixedLocation(Parcel in) {
        this.mProvider = in.readString();
        this.mElapsedRealTimeMillis = in.readLong();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mAltitude = in.readDouble();
        this.mSpeed = in.readFloat();
        this.mBearing = in.readFloat();
        this.mAccuracy = in.readFloat();
        this.mSatelliteCount = in.readInt();
        this.mIsFromMockProvider = in.readInt() == 1;
    }
}

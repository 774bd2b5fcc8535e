/*
 * Value object for one speed test's measurements and the network and location context around them,
 * carried across binder calls as a Parcelable. writeToParcel writes every field as one flat
 * sequence, and the Parcel constructor, reached through CREATOR, reads them back in exactly that
 * sequence. The sequence is not the declaration order. A new field must be added at the same
 * position in both methods, or every later field is read shifted. toString prints all fields for
 * logging.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the result of a speed test. It contains download and upload speed along latency in a
 * unique object.
 */
public class SpeedTestResult implements Parcelable {

    /**
     * Required by Parcelable. createFromParcel hands the parcel to the reading constructor, and
     * newArray returns a null-filled array of the requested size.
     */
    public static final Creator<SpeedTestResult> CREATOR =
            new Creator<SpeedTestResult>() {
                @Override
                public SpeedTestResult createFromParcel(Parcel in) {
                    return new SpeedTestResult(in);
                }

                @Override
                public SpeedTestResult[] newArray(int size) {
                    return new SpeedTestResult[size];
                }
            };

    /**
     * Public and mutable; a sender sets the fields directly before the object is written.
     */
    public long downloadSpeed;
    public long uploadSpeed;
    public int overallUnreliability;
    public int minMedianLatency;
    public int networkConnectionType;
    public long downloadFileSize;
    public long uploadFileSize;
    public float httpSuccessRatio;
    public long trimmedDownloadSpeed;
    public long trimmedUploadSpeed;
    public double latitude;
    public double longitude;
    public String networkName;
    public String networkType;
    public String networkNameSim;
    public String publicIp;
    public String internalIp;
    public String ssid;
    public int networkConnectionTypeInt;
    public String instructionName;

    public String uploadHost;
    public String downloadHost;

    /**
     * Each flag is sent as one byte, 1 or 0; on reading, any nonzero byte counts as true.
     */
    public boolean hasReadUploadSpeed;
    public boolean hasReadDownloadSpeed;
    public boolean hasReadLatestLatency;

    public long downloadTestDuration;
    public long uploadTestDuration;

    public int uploadThreadCount;
    public int downloadThreadCount;

    /**
     * Leaves every number 0, every flag false and every string null until the fields are set.
     */
    public SpeedTestResult() {}

    /**
     * Reads in writeToParcel order. The three flags follow httpSuccessRatio, and
     * downloadThreadCount comes before uploadThreadCount, although the fields are declared the
     * other way round.
     */
    public SpeedTestResult(Parcel in) {
        downloadSpeed = in.readLong();
        uploadSpeed = in.readLong();
        overallUnreliability = in.readInt();
        minMedianLatency = in.readInt();
        networkConnectionType = in.readInt();
        downloadFileSize = in.readLong();
        uploadFileSize = in.readLong();
        httpSuccessRatio = in.readFloat();
        hasReadUploadSpeed = in.readByte() != 0;
        hasReadDownloadSpeed = in.readByte() != 0;
        hasReadLatestLatency = in.readByte() != 0;
        trimmedDownloadSpeed = in.readLong();
        trimmedUploadSpeed = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // readString returns null where a null string was written, so unset strings survive the
        // round trip as null.
        networkName = in.readString();
        networkType = in.readString();
        networkNameSim = in.readString();
        publicIp = in.readString();
        internalIp = in.readString();
        ssid = in.readString();
        networkConnectionTypeInt = in.readInt();
        instructionName = in.readString();
        downloadThreadCount = in.readInt();
        uploadThreadCount = in.readInt();
        downloadHost = in.readString();
        uploadHost = in.readString();
        downloadTestDuration = in.readLong();
        uploadTestDuration = in.readLong();
    }

    @Override
    public String toString() {
        // Each label is the field name with an m prefix, and string values are wrapped in quotes.
        return "SpeedTestResult{" +
                "mDownloadSpeed=" + downloadSpeed +
                ", mUploadSpeed=" + uploadSpeed +
                ", mOverallUnreliability=" + overallUnreliability +
                ", mMinMedianLatency=" + minMedianLatency +
                ", mNetworkConnectionType=" + networkConnectionType +
                ", mDownloadFileSize=" + downloadFileSize +
                ", mUploadFileSize=" + uploadFileSize +
                ", mHttpSuccessRatio=" + httpSuccessRatio +
                ", mHasReadUploadSpeed=" + hasReadUploadSpeed +
                ", mHasReadDownloadSpeed=" + hasReadDownloadSpeed +
                ", mHasReadLatestLatency=" + hasReadLatestLatency +
                ", mTrimmedDownloadSpeed=" + trimmedDownloadSpeed +
                ", mTrimmedUploadSpeed=" + trimmedUploadSpeed +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                ", mNetworkName='" + networkName + '\'' +
                ", mNetworkType='" + networkType + '\'' +
                ", mNetworkNameSim='" + networkNameSim + '\'' +
                ", mPublicIp='" + publicIp + '\'' +
                ", mInternalIp='" + internalIp + '\'' +
                ", mSsid='" + ssid + '\'' +
                ", mNetworkConnectionTypeInt=" + networkConnectionTypeInt +
                ", mInstructionName='" + instructionName + '\'' +
                ", mUploadThreadCount=" + uploadThreadCount +
                ", mDownloadThreadCount=" + downloadThreadCount +
                ", mDownloadHost='" + downloadHost + '\'' +
                ", mUploadHost='" + uploadHost + '\'' +
                ", mDownloadTestDuration='" + downloadTestDuration + '\'' +
                ", mUploadTestDuration='" + uploadTestDuration + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * This order is the wire format that the reading constructor must mirror. writeString accepts
     * null, so unset strings are written as null entries.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadSpeed);
        dest.writeLong(uploadSpeed);
        dest.writeInt(overallUnreliability);
        dest.writeInt(minMedianLatency);
        dest.writeInt(networkConnectionType);
        dest.writeLong(downloadFileSize);
        dest.writeLong(uploadFileSize);
        dest.writeFloat(this.httpSuccessRatio);
        dest.writeByte((byte) (hasReadUploadSpeed ? 1 : 0));
        dest.writeByte((byte) (hasReadDownloadSpeed ? 1 : 0));
        dest.writeByte((byte) (hasReadLatestLatency ? 1 : 0));
        dest.writeLong(trimmedDownloadSpeed);
        dest.writeLong(trimmedUploadSpeed);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(networkName);
        dest.writeString(networkType);
        dest.writeString(networkNameSim);
        dest.writeString(publicIp);
        dest.writeString(internalIp);
        dest.writeString(ssid);
        dest.writeInt(networkConnectionTypeInt);
        dest.writeString(instructionName);
        dest.writeInt(downloadThreadCount);
        dest.writeInt(uploadThreadCount);
        dest.writeString(downloadHost);
        dest.writeString(uploadHost);
        dest.writeLong(downloadTestDuration);
        dest.writeLong(uploadTestDuration);
    }
}

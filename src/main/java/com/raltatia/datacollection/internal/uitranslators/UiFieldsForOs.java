/*
 * Builds a parcelable snapshot of phone state for UI clients, adding Wi-Fi, operator, time,
 * connection and location fields to the cell fields set by the base class. The CellInfoReader
 * constructor derives every value once into final fields, with fallbacks for missing data, and the
 * getters only return them. writeToParcel calls the base class first and then writes this class's
 * fields; the Parcel constructor reads them back in that same order.
 */
package com.raltatia.datacollection.internal.uitranslators;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import app.cell.CellInfoReader;
import app.device.sensor.state.CellSnapshot.CellField;
import app.device.sensor.state.ServiceStateResult.ServiceStateField;
import app.device.sensor.state.TimeFixedLocation;
import app.device.sensor.state.WifiResult.WifiField;
import app.telemetry.AppUtils;
import lib.collect.base.common.env.network.NetworkFamily;
import lib.collect.base.common.env.network.NetworkGeneration;
import lib.shared.text.builder.StringBuilders;
import app.helpers.SdkHelpers;

/**
 * Object representing UI-friendly snapshot of the phone's data.
 */
@Keep
public class UiFieldsForOs extends UiFieldsOfNeighbourCellsForOs implements Parcelable {
    /**
     * Android uses this creator to unmarshal the object; createFromParcel defers to the Parcel
     * constructor, which must stay in step with writeToParcel.
     */
    public static final Parcelable.Creator<UiFieldsForOs> CREATOR = new Parcelable.Creator<UiFieldsForOs>() {
        @Override
        public UiFieldsForOs createFromParcel(Parcel parcel) {
            return new UiFieldsForOs(parcel);
        }

        @Override
        public UiFieldsForOs[] newArray(int i) {
            return new UiFieldsForOs[i];
        }
    };
    private static final int INVALID_LOC_VALUE = -1;
    private final double mLatitude;
    private final double mLongitude;
    private final int mMcc;
    private final String mMacAddress;
    private final String mCapabilities;
    private final NetworkGeneration mNetworkGeneration;
    private final int mNetworkConnectionType;
    private final String mNetworkName;
    private final NetworkFamily mStrengthType;
    private final long mTime;
    private final String mWifiBSSID;
    private final String mWifiSSID;
    private final int mWifiIP;
    private final boolean mWifiConnected;

    public UiFieldsForOs(CellInfoReader cellInfoReader) {
        super(cellInfoReader);
        // Wi-Fi text fields come straight from the reader; the IP value is converted to an int
        // through AppUtils.toInt.
        this.mWifiSSID = cellInfoReader.getWifiString(WifiField.WF_SSID);
        this.mWifiBSSID = cellInfoReader.getWifiString(WifiField.WF_BSSID);
        this.mWifiIP = AppUtils.toInt(cellInfoReader.wifiData.getValue(WifiField.WF_IP));
        this.mMacAddress = cellInfoReader.getWifiString(WifiField.WF_MAC_ADDRESS);
        this.mCapabilities = cellInfoReader.getWifiString(WifiField.WF_CAPABILITIES);
        // The network id prefers NETWORK_ID and falls back to NETWORK_ID_SIM only when NETWORK_ID
        // reads as null.
        CellField networkIdField = cellInfoReader.getString(CellField.NETWORK_ID) == null ? CellField.NETWORK_ID_SIM : CellField.NETWORK_ID;
        String networkId = cellInfoReader.getString(networkIdField);
        int mcc;
        // The MCC is the first three digits of the network id
        if (networkId != null && networkId.length() >= 3) {
            // For a network id such as "310260" the MCC is 310; a non-numeric prefix such as
            // "ab1", or an id shorter than three characters, gives 0.
            try {
                mcc = Integer.parseInt(networkId.substring(0, 3));
            } catch (Exception e) {
                mcc = 0;
            }
        } else {
            mcc = 0;
        }
        this.mMcc = mcc;
        // Time and connection type are taken directly from the reader's time and connected-state
        // data; a null wifiConnected becomes false.
        this.mTime = cellInfoReader.timeData.time;
        this.mNetworkConnectionType = cellInfoReader.wifiConnectedData.connectionType;
        Boolean wifiConnected = cellInfoReader.wifiConnectedData.wifiConnected;
        this.mWifiConnected = wifiConnected != null ? wifiConnected.booleanValue() : false;
        // The network name uses the same null fallback as the id, from NETWORK_NAME to
        // NETWORK_NAME_SIM.
        this.mNetworkName = cellInfoReader.getString(cellInfoReader.getString(CellField.NETWORK_NAME) == null ? CellField.NETWORK_NAME_SIM : CellField.NETWORK_NAME);

        Object networkType = cellInfoReader.cellData.getValue(CellField.NETWORK_TYPE_INT);
        Object serviceState = cellInfoReader.serviceStateData.getValue(ServiceStateField.SS_STATE);
        NetworkGeneration networkGeneration;
        // Both the network type and the service state must be present, else the generation is
        // UNKNOWN. A state of 1, 2 or 3 maps to OUT_OF_SERVICE, EMERGENCY_CALLS_ONLY or
        // CELL_RADIO_OFF, and any other state, for example 0, lets SdkHelpers map the network type
        // to a generation.
        if (networkType != null && serviceState != null) {
            int networkTypeInt = (Integer) networkType;
            int state = (Integer) serviceState;
            networkGeneration = state != 1
                    ? state != 2 ? state != 3 ? SdkHelpers.mapToNetworkGeneration(networkTypeInt) : NetworkGeneration.CELL_RADIO_OFF : NetworkGeneration.EMERGENCY_CALLS_ONLY
                    : NetworkGeneration.OUT_OF_SERVICE;
        } else {
            networkGeneration = NetworkGeneration.UNKNOWN;
        }
        this.mNetworkGeneration = networkGeneration;
        // The strength type is the network family of the same network type value, read again from
        // the cell data.
        this.mStrengthType = SdkHelpers.mapToNetworkFamily((Integer) cellInfoReader.cellData.getValue(CellField.NETWORK_TYPE_INT));
        TimeFixedLocation location = cellInfoReader.locationData.getLocation();
        // Without a location fix both coordinates are -1.0.
        this.mLatitude = location != null ? location.latitude : -1.0d;
        this.mLongitude = location != null ? location.longitude : -1.0d;
    }

    public double getLatitude() {
        return this.mLatitude;
    }

    public double getLongitude() {
        return this.mLongitude;
    }

    public int getMcc() {
        return this.mMcc;
    }

    public int getNetworkConnectionType() {
        return this.mNetworkConnectionType;
    }

    public NetworkGeneration getNetworkGeneration() {
        return this.mNetworkGeneration;
    }

    public String getNetworkName() {
        return this.mNetworkName;
    }

    public NetworkFamily getStrengthType() {
        return this.mStrengthType;
    }

    public long getTime() {
        return this.mTime;
    }

    public String getWifiBssid() {
        return this.mWifiBSSID;
    }

    public String getWifiCapabilities() {
        return this.mCapabilities;
    }

    public int getWifiIp() {
        return this.mWifiIP;
    }

    public String getWifiMac() {
        return this.mMacAddress;
    }

    public String getWifiSsid() {
        return this.mWifiSSID;
    }

    public boolean isWifiConnected() {
        return this.mWifiConnected;
    }

    /**
     * Lists only this class's fields, in the same order they are parcelled; the base class's
     * fields are not included.
     */
    @Override
    public String toString() {
        StringBuilder r = StringBuilders.newBuilder("UiFieldsForOs{mLongitude=");
        r.append(this.mLongitude);
        r.append(", mMacAddress='");
        StringBuilders.appendAll(r, this.mMacAddress, '\'', ", mCapabilities='");
        StringBuilders.appendAll(r, this.mCapabilities, '\'', ", mTime=");
        r.append(this.mTime);
        r.append(", mWifiBSSID='");
        StringBuilders.appendAll(r, this.mWifiBSSID, '\'', ", mWifiSSID='");
        StringBuilders.appendAll(r, this.mWifiSSID, '\'', ", mWifiIP=");
        r.append(this.mWifiIP);
        r.append(", mMcc=");
        r.append(this.mMcc);
        r.append(", mNetworkConnectionType=");
        r.append(this.mNetworkConnectionType);
        r.append(", mWifiConnected=");
        r.append(this.mWifiConnected);
        r.append(", mNetworkName='");
        StringBuilders.appendAll(r, this.mNetworkName, '\'', ", mNetworkGeneration=");
        r.append(this.mNetworkGeneration);
        r.append(", mStrengthType=");
        r.append(this.mStrengthType);
        r.append(", mLatitude=");
        r.append(this.mLatitude);
        r.append('}');
        return r.toString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The base class's fields go first; any field added here must be written and read at the
        // same position in both methods, or every later value is read from the wrong offset.
        super.writeToParcel(parcel, i);
        parcel.writeDouble(this.mLongitude);
        parcel.writeString(this.mMacAddress);
        parcel.writeString(this.mCapabilities);
        parcel.writeLong(this.mTime);
        parcel.writeString(this.mWifiBSSID);
        parcel.writeString(this.mWifiSSID);
        parcel.writeInt(this.mWifiIP);
        parcel.writeInt(this.mMcc);
        parcel.writeInt(this.mNetworkConnectionType);
        // The boolean is written as one byte, 1 or 0, and read back as true for any nonzero byte.
        parcel.writeByte(this.mWifiConnected ? (byte) 1 : 0);
        parcel.writeString(this.mNetworkName);
        // Enums travel as their constant names and are rebuilt with valueOf, which throws for a
        // name the reading side does not know, so renaming a NetworkGeneration or NetworkFamily
        // constant breaks reading.
        parcel.writeString(this.mNetworkGeneration.name());
        parcel.writeString(this.mStrengthType.name());
        parcel.writeDouble(this.mLatitude);
    }

    public UiFieldsForOs(Parcel parcel) {
        // Must read the base class's fields first, mirroring writeToParcel.
        super(parcel);
        this.mLongitude = parcel.readDouble();
        this.mMacAddress = parcel.readString();
        this.mCapabilities = parcel.readString();
        this.mTime = parcel.readLong();
        this.mWifiBSSID = parcel.readString();
        this.mWifiSSID = parcel.readString();
        this.mWifiIP = parcel.readInt();
        this.mMcc = parcel.readInt();
        this.mNetworkConnectionType = parcel.readInt();
        this.mWifiConnected = parcel.readByte() != 0;
        this.mNetworkName = parcel.readString();
        this.mNetworkGeneration = NetworkGeneration.valueOf(parcel.readString());
        this.mStrengthType = NetworkFamily.valueOf(parcel.readString());
        this.mLatitude = parcel.readDouble();
    }
}

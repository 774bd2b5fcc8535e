/*
 * Builds a parcelable snapshot of the serving cell for UI display from a CellSource, which the
 * constructor casts to CellInfoReader. The constructor derives the old cid, lac and psc values,
 * the raw signal strength, a bar count, a 0 to 100 percentage, the network id and a detailed
 * network type string. Many of these depend on the network family that the network type maps to.
 * Getters only return these final fields. writeToParcel and the Parcel constructor use one field
 * order, and UiFieldsForOs extends this class and appends its own fields after them.
 */
package com.raltatia.datacollection.internal.uitranslators;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import app.cell.CellInfoReader;
import app.cell.CellSource;
import app.device.sensor.state.CellSnapshot.CellField;
import app.device.sensor.state.ServiceStateResult.ServiceStateField;
import lib.collect.base.common.env.network.NetworkFamily;
import lib.shared.text.builder.StringBuilders;
import app.helpers.SdkHelpers;

/**
 * Object representing UI-friendly snapshot of cell data.
 */
@Keep
public class UiFieldsOfNeighbourCellsForOs implements Parcelable {
    public static final Parcelable.Creator<UiFieldsOfNeighbourCellsForOs> CREATOR = new Parcelable.Creator<UiFieldsOfNeighbourCellsForOs>() {
        @Override
        public UiFieldsOfNeighbourCellsForOs createFromParcel(Parcel parcel) {
            return new UiFieldsOfNeighbourCellsForOs(parcel);
        }

        @Override
        public UiFieldsOfNeighbourCellsForOs[] newArray(int i) {
            return new UiFieldsOfNeighbourCellsForOs[i];
        }
    };
    private final String mNetworkId;
    private final String mNetworkTypeDetailed;
    private final int mOldCid;
    private final int mOldLac;
    private final int mOldPsc;
    private final int mSignalStrength;
    private final int mSignalStrengthBars;
    private final int mSignalStrengthPercent;

    public UiFieldsOfNeighbourCellsForOs(CellSource cellSource) {
        // The cast needs a CellInfoReader; any other CellSource throws ClassCastException.
        CellInfoReader cellInfoReader = (CellInfoReader) cellSource;
        int networkTypeInt = cellInfoReader.getNetworkTypeInt();
        // Branching is on the family's ordinal: 1 and 3 read CDMA_BSID, 2 reads GSM_CID, 5 reads
        // LTE_CI, a WCDMA family with CI_POPULATED true reads WCDMA_CID, and everything else gives
        // -1.
        int familyOrdinal = SdkHelpers.mapToNetworkFamily(networkTypeInt).ordinal();
        int oldCid;
        if (familyOrdinal == 1) {
            oldCid = cellInfoReader.getInt(CellField.CDMA_BSID).intValue();
        } else if (familyOrdinal == 2) {
            oldCid = cellInfoReader.getInt(CellField.GSM_CID).intValue();
        } else if (familyOrdinal == 3) {
            oldCid = cellInfoReader.getInt(CellField.CDMA_BSID).intValue();
        } else if (familyOrdinal == 5) {
            oldCid = cellInfoReader.getInt(CellField.LTE_CI).intValue();
        } else if (SdkHelpers.mapToNetworkFamily(networkTypeInt) == NetworkFamily.WCDMA
                && ((Boolean) cellInfoReader.cellData.getValue(CellField.CI_POPULATED)).booleanValue()) {
            oldCid = cellInfoReader.getInt(CellField.WCDMA_CID).intValue();
        } else {
            oldCid = -1;
        }
        this.mOldCid = oldCid;
        int networkTypeInt2 = cellInfoReader.getNetworkTypeInt();
        int oldLac;
        // On releases newer than JELLY_BEAN with CI_POPULATED true, the reader's getLac for the
        // network type is used; otherwise families with ordinal 4 or 5 read GSM_LAC and the rest
        // also fall back to getLac.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && (Boolean) cellInfoReader.cellData.getValue(CellField.CI_POPULATED)) {
            oldLac = cellInfoReader.getLac(networkTypeInt2);
        } else {
            int lacOrdinal = SdkHelpers.mapToNetworkFamily(networkTypeInt2).ordinal();
            if (lacOrdinal == 4) {
                oldLac = cellInfoReader.getInt(CellField.GSM_LAC).intValue();
            } else if (lacOrdinal == 5) {
                oldLac = cellInfoReader.getInt(CellField.GSM_LAC).intValue();
            } else {
                oldLac = cellInfoReader.getLac(networkTypeInt2).intValue();
            }
        }
        this.mOldLac = oldLac;
        // The value stays -1 unless the family ordinal is 1 or 3, which read CDMA_SYS_ID, or 5,
        // which reads LTE_PCI.
        int oldPsc = -1;
        int pscOrdinal = SdkHelpers.mapToNetworkFamily(cellInfoReader.getNetworkTypeInt()).ordinal();
        if (pscOrdinal == 1) {
            oldPsc = cellInfoReader.getInt(CellField.CDMA_SYS_ID);
        } else if (pscOrdinal == 3) {
            oldPsc = cellInfoReader.getInt(CellField.CDMA_SYS_ID);
        } else if (pscOrdinal == 5) {
            oldPsc = cellInfoReader.getInt(CellField.LTE_PCI);
        }
        this.mOldPsc = oldPsc;
        // The raw strength is stored as is and read again below for the bar and percent figures.
        this.mSignalStrength = cellInfoReader.getSignalStrength();
        int signalStrength = cellInfoReader.getSignalStrength();
        // Bars use the mean of the technology code and the signal strength; for example a code of
        // 10 and a strength of 6 give 8.0, which falls in the 8 to 14 band and yields 4 bars.
        float average = (cellInfoReader.getTechnologyCode() + signalStrength) / 2.0f;
        Integer serviceState = (Integer) cellInfoReader.serviceStateData.getValue(ServiceStateField.SS_STATE);
        // Bars are only shown while in service
        int bars = 5;
        // A state other than 0, a missing state or a negative mean gives 0 bars. Otherwise a mean
        // above 90 or from 18 up gives 6, the bands below 2, 3, 6, 8 and 14 give 0 to 4, and a
        // mean from 14 to under 18 keeps the initial 5.
        if (serviceState != null && serviceState.intValue() == 0 && !(average < 0.0f)) {
            if (!(average > 90.0f)) {
                if (average < 2.0f) {
                    bars = 0;
                } else if (average < 3.0f) {
                    bars = 1;
                } else if (average < 6.0f) {
                    bars = 2;
                } else if (average < 8.0f) {
                    bars = 3;
                } else if (average < 14.0f) {
                    bars = 4;
                } else if (!(average < 18.0f)) {
                    bars = 6;
                }
            } else {
                bars = 6;
            }
        } else {
            bars = 0;
        }
        this.mSignalStrengthBars = bars;
        int technologyCode = cellInfoReader.getTechnologyCode();
        double total = cellInfoReader.getSignalStrength() + technologyCode;
        // The percent is log10 of f, scaled and clamped to 0..100, where f is (strength plus code)
        // over code, times 31, plus 1. A ratio of 1 gives f = 32 and 100, a ratio of 0 gives f = 1
        // and 0, and a negative ratio makes f fall below 1 and returns 0 directly.
        float f = (float) (total * 1.0d / technologyCode * 31.0d + 1.0d);
        this.mSignalStrengthPercent = !(f < 1.0f)
                ? (int) Math.round(Math.max(0.0, Math.min(Math.log10(f) * 66.438561898, 100.0))) : 0;
        // Same null fallback as in UiFieldsForOs: NETWORK_ID_SIM is used only when NETWORK_ID
        // reads as null.
        CellField networkIdField = cellInfoReader.getString(CellField.NETWORK_ID) == null ? CellField.NETWORK_ID_SIM : CellField.NETWORK_ID;
        this.mNetworkId = cellInfoReader.getString(networkIdField);
        Object state = cellInfoReader.serviceStateData.getValue(ServiceStateField.SS_STATE);
        // The detailed type string is looked up only while SS_STATE is 0; with any other or
        // missing state it is left empty.
        this.mNetworkTypeDetailed = state != null && ((Integer) state).intValue() == 0 ? SdkHelpers.getCurrentNetworkTypeString(((Integer) cellInfoReader.cellData.getValue(CellField.NETWORK_TYPE_INT)).intValue()) : "";
    }

    public String getNetworkId() {
        return this.mNetworkId;
    }

    public String getNetworkTypeDetailed() {
        return this.mNetworkTypeDetailed;
    }

    public int getOldCid() {
        return this.mOldCid;
    }

    public int getOldLac() {
        return this.mOldLac;
    }

    public int getOldPsc() {
        return this.mOldPsc;
    }

    public int getSignalStrengthDbm() {
        return this.mSignalStrength;
    }

    public int getSignalStrengthPercent() {
        return this.mSignalStrengthPercent;
    }

    public int getStrengthBars() {
        return this.mSignalStrengthBars;
    }

    @Override
    public String toString() {
        StringBuilder r = StringBuilders.newBuilder("UiFieldsOfNeighbourCellsForOs{mNetworkId='");
        StringBuilders.appendAll(r, this.mNetworkId, '\'', ", mNetworkTypeDetailed='");
        StringBuilders.appendAll(r, this.mNetworkTypeDetailed, '\'', ", mSignalStrengthBars=");
        r.append(this.mSignalStrengthBars);
        r.append(", mSignalStrengthPercent=");
        r.append(this.mSignalStrengthPercent);
        r.append(", mOldLac=");
        r.append(this.mOldLac);
        r.append(", mOldPsc=");
        r.append(this.mOldPsc);
        r.append(", mOldCid=");
        r.append(this.mOldCid);
        r.append(", mSignalStrength=");
        r.append(this.mSignalStrength);
        r.append('}');
        return r.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here must match the Parcel constructor exactly, and UiFieldsForOs relies
        // on this method writing before its own fields.
        parcel.writeString(this.mNetworkId);
        parcel.writeString(this.mNetworkTypeDetailed);
        parcel.writeInt(this.mSignalStrengthBars);
        parcel.writeInt(this.mSignalStrengthPercent);
        parcel.writeInt(this.mOldLac);
        parcel.writeInt(this.mOldPsc);
        parcel.writeInt(this.mOldCid);
        parcel.writeInt(this.mSignalStrength);
    }

    public UiFieldsOfNeighbourCellsForOs(Parcel parcel) {
        this.mNetworkId = parcel.readString();
        this.mNetworkTypeDetailed = parcel.readString();
        this.mSignalStrengthBars = parcel.readInt();
        this.mSignalStrengthPercent = parcel.readInt();
        this.mOldLac = parcel.readInt();
        this.mOldPsc = parcel.readInt();
        this.mOldCid = parcel.readInt();
        this.mSignalStrength = parcel.readInt();
    }
}

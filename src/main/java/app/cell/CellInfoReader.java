/*
 * Pulls cell, signal, service state, time, Wi-Fi and location results out of a CoreResult once, at
 * construction, and answers queries about them. The constructor fetches each result by its class
 * through getService. The accessors read fields from the cell snapshot or the signal data and
 * convert them with AppUtils.toInt. Signal strength, technology code and area identifier are
 * chosen by the ordinal of the network family that SdkHelpers maps the network type to. Signal
 * strength falls back to signal-data readings when a snapshot value is unusable.
 */
package app.cell;

import android.os.Build;

import app.device.sensor.CoreResult;
import app.helpers.SdkHelpers;
import app.device.sensor.state.CellSnapshot;
import app.device.sensor.state.LocationFixResult;
import app.device.sensor.state.SignalData;
import app.device.sensor.state.ServiceStateResult;
import app.device.sensor.state.TimeMeasurement;
import app.device.sensor.state.WifiConnectedResult;
import app.device.sensor.state.WifiResult;
import app.telemetry.AppUtils;
import app.sdk.data.result.MeasurementOutput;

/**
 * Reads cell, signal and Wi-Fi values out of a measurement result record.
 */
public class CellInfoReader implements CellSource {

    /**
     * Each result field is null when the record holds no entry for its class, because getService
     * casts whatever the lookup returns.
     */
    public final WifiConnectedResult wifiConnectedData;
    public final CellSnapshot cellData;
    public final SignalData signalData;
    public final ServiceStateResult serviceStateData;
    public final WifiResult wifiData;
    public final TimeMeasurement timeData;
    /**
     * This is the only result field that is not final, so it can be reassigned after construction.
     */
    public LocationFixResult locationData;

    public CellInfoReader(CoreResult record) {
        cellData = getService(record, CellSnapshot.class);
        signalData = getService(record, SignalData.class);
        serviceStateData = getService(record, ServiceStateResult.class);
        timeData = getService(record, TimeMeasurement.class);
        wifiConnectedData = getService(record, WifiConnectedResult.class);
        wifiData = getService(record, WifiResult.class);
        locationData = getService(record, LocationFixResult.class);
    }

    /**
     * Converts the raw snapshot value with AppUtils.toInt; getSignalStrength and getLac build
     * their results from this.
     */
    public final Integer getInt(CellSnapshot.CellField cellField) {
        Object value = cellData.getValue(cellField);
        return AppUtils.toInt(value);
    }

    public final String getString(CellSnapshot.CellField cellField) {
        // The raw value is cast, not converted, so a non-String value throws ClassCastException.
        return (String) cellData.getValue(cellField);
    }

    /**
     * Returns 140 only when the network type maps to family ordinal 1, 3 or 5; a missing network
     * type or any other ordinal gives 113.
     */
    public final int getTechnologyCode() {
        Object networkTypeValue = cellData.getValue(CellSnapshot.CellField.NETWORK_TYPE_INT);
        if (networkTypeValue == null) {
            return 113;
        } else {
            // ordinal of the network family of this network type
            int ordinal = SdkHelpers.mapToNetworkFamily((Integer) networkTypeValue).ordinal();
            if (ordinal != 1 && ordinal != 3 && ordinal != 5) {
                return 113;
            }
            return 140;
        }
    }

    public final int getNetworkTypeInt() {
        Object networkTypeValue = cellData.getValue(CellSnapshot.CellField.NETWORK_TYPE_INT);
        // A missing network type reads as -1.
        int result = networkTypeValue == null ? -1 : (Integer) networkTypeValue;
        return result;
    }

    /**
     * Returns 0 when no network type is recorded. Up to JELLY_BEAN, or when CI_POPULATED is false,
     * the value comes from signal data; otherwise snapshot values are preferred, with signal data
     * as a fallback.
     */
    public int getSignalStrength() {
        if (cellData.getValue(CellSnapshot.CellField.NETWORK_TYPE_INT) == null) {
            return 0;
        } else {
            int networkType = getNetworkTypeInt();
            int sdkInt = Build.VERSION.SDK_INT;
            int guessed;
            if (sdkInt <= Build.VERSION_CODES.JELLY_BEAN || !((Boolean) cellData.getValue(CellSnapshot.CellField.CI_POPULATED)).booleanValue()) {
                // Cell info not populated: read the signal strength measurement
                switch (SdkHelpers.mapToNetworkFamily(networkType).ordinal()) {
                    case 0:
                    case 1:
                        guessed = getSignalInt(SignalData.SignalField.EVDO_DBM);
                        break;
                    case 3:
                        guessed = getSignalInt(SignalData.SignalField.CDMA_DBM);
                        break;
                    case 5:
                        guessed = getSignalInt(SignalData.SignalField.LTE_RSRP);
                        break;
                    default:
                        // Any other family, ordinals 2 and 4 included, converts the GSM reading r
                        // as 2*r - 113, so a reading of 20 gives -73.
                        guessed = getSignalInt(SignalData.SignalField.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        break;
                }

                return guessed;
            } else {
                switch (SdkHelpers.mapToNetworkFamily(networkType).ordinal()) {
                    case 0:
                    case 1:
                        guessed = getInt(CellSnapshot.CellField.CS_EVDO_DBM);
                        break;
                    case 2:
                        guessed = getInt(CellSnapshot.CellField.CS_GSM_DBM);
                        // A snapshot value of -1 or higher is treated as unusable and replaced by
                        // the converted GSM reading.
                        if (getInt(CellSnapshot.CellField.CS_GSM_DBM) >= -1) {
                            guessed = getSignalInt(SignalData.SignalField.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        }
                        break;
                    case 3:
                        guessed = getInt(CellSnapshot.CellField.CS_CDMA_DBM);
                        break;
                    case 4:
                        // The snapshot value is kept only above JELLY_BEAN_MR2 and only when it
                        // lies from -112 to -2. For example, -90 is kept, while -1 or -113 fall
                        // back to the converted GSM reading.
                        if (sdkInt > Build.VERSION_CODES.JELLY_BEAN_MR2
                                && getInt(CellSnapshot.CellField.CS_WCDMA_DBM) <= -2
                                && getInt(CellSnapshot.CellField.CS_WCDMA_DBM) > -113) {
                            guessed = getInt(CellSnapshot.CellField.CS_WCDMA_DBM);
                        } else {
                            guessed = getSignalInt(SignalData.SignalField.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        }
                        break;
                    case 5:
                        guessed = getSignalInt(SignalData.SignalField.LTE_RSRP);
                        // A signal-data value of -1 makes the method use the snapshot value
                        // instead.
                        if (guessed == -1) {
                            guessed = getInt(CellSnapshot.CellField.CS_LTE_DBM);
                        }
                        break;
                    default:
                        // Families without a case here have no source in this branch and report 0.
                        guessed = 0;
                }

                return guessed;
            }
        }
    }

    /**
     * Picks the area identifier by family ordinal: 1 and 3 read the CDMA network id, 4 the WCDMA
     * LAC, 5 the LTE TAC, and all others the GSM LAC.
     */
    public final Integer getLac(int networkType) {
        Integer lac;
        switch (SdkHelpers.mapToNetworkFamily(networkType).ordinal()) {
            case 1:
            case 3:
                lac = getInt(CellSnapshot.CellField.CDMA_NET_ID);
                break;
            case 4:
                lac = getInt(CellSnapshot.CellField.WCDMA_LAC);
                break;
            case 5:
                lac = getInt(CellSnapshot.CellField.LTE_TAC);
                break;
            default:
                lac = getInt(CellSnapshot.CellField.GSM_LAC);
                break;
        }
        return lac;
    }

    public String getWifiString(WifiResult.WifiField wifiField) {
        Object value = this.wifiData.getValue(wifiField);
        // Any value that is not a String, null included, becomes an empty string.
        return !(value instanceof String) ? "" : (String) value;
    }

    public final <T extends MeasurementOutput> T getService(CoreResult record, Class<T> clazz) {
        // Class.cast passes null through, so a result that is absent from the map gives null
        // rather than an exception.
        return clazz.cast(record.results.get(clazz));
    }

    public final int getSignalInt(SignalData.SignalField signalField) {
        // Uses the same conversion as getInt, but reads from signal data.
        return AppUtils.toInt(signalData.getValue(signalField));
    }

}

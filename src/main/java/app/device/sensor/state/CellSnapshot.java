/*
 * Captures a one-time snapshot of telephony state and turns it into a database row. The
 * constructor reads the TelephonyManager, system settings and the legacy CellLocation. getValue
 * maps each CellField column to one field, and fillContentValues writes every column in enum order
 * through getValue. Per-technology blocks for CDMA, GSM, LTE and WCDMA are gated by boolean flags,
 * so unfilled blocks are stored as null. The constructor sets only isCdma and isGsm; the other
 * flags and the signal fields keep their Java defaults unless assigned through the public fields.
 * getStatus always reports EMPTY.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import app.helpers.SdkHelpers;
import app.permission.PermissionsChecker;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.device.core.base.common.network.NetworkTypeResolver;
import app.sdk.schema.ColumnSpec;

public class CellSnapshot implements MeasurementOutput {

    public int callState;
    /**
     * Null below API 21 or without a context; otherwise true only when the mobile_data setting
     * reads 1.
     */
    public Boolean dataEnabled;
    /**
     * Holds -1 when getDataState threw SecurityException, and 0 when no TelephonyManager was
     * passed.
     */
    public int dataState;
    public int dataActivity;

    /**
     * Set with isGsm from the legacy CellLocation. At most one of the two is true, and both stay
     * false when the location is null or of another class.
     */
    public boolean isCdma;
    // CDMA information
    public int cdmaSysId;
    public int cdmaNetId;
    public int cdmaLat;
    public int cdmaLng;
    public int cdmaBsid;

    /**
     * GSM_CID and GSM_LAC are gated by this flag, whereas the other GSM columns use hasGsm; the
     * two flags are independent.
     */
    public boolean isGsm;
    // GSM information
    public int gsmCid;
    public int gsmLac;

    public boolean isNetworkRoaming;
    public String networkId;
    /**
     * Operator code and name of the registered network; the Sim fields below hold the values read
     * from the SIM.
     */
    public String networkName;

    /**
     * Whatever networkTypeResolver returns; this one value feeds both NETWORK_TYPE columns.
     */
    public int networkTypeInt;

    public String networkIdSim;
    public String networkNameSim;

    // Generic and specific carrier IDs and names of the SIM
    public int simCarrierId;
    public String simCarrierName;
    public int simSpecificCarrierId;
    public String simSpecificCarrierName;

    /**
     * Boxed so they stay null below API 30 or without a TelephonyManager, and the column is then
     * written as null rather than 0.
     */
    public Integer activeModemCount;
    public Integer supportedModemCount;

    /**
     * preferredNetworkMode is null when the setting is absent or no context exists.
     * voiceNetworkTypeInt stays 0 unless phone-state permission is held on API 24 or later.
     */
    public Integer preferredNetworkMode;
    public Integer voiceNetworkTypeInt;

    /**
     * Reported as-is by CI_POPULATED. The constructor never sets it, so it is false unless
     * assigned.
     */
    public boolean cellInfoPopulated;

    /**
     * Both are kept as fields after construction; only cellLocation feeds the CDMA and GSM blocks.
     */
    public CellLocation cellLocation;
    public TelephonyManager telephonyManager;

    /**
     * Each constant is one column. getName returns the constant's own name, so renaming a constant
     * renames its column, and declaration order is the order in which fillContentValues writes
     * them. The first constructor argument is what getVersionAdded reports, and the second is the
     * declared column type.
     */
    public static enum CellField implements ColumnSpec {

        CI_POPULATED(3000000, Boolean.class),

        CDMA_LAT(3000000, Integer.class),
        CDMA_LNG(3000000, Integer.class),
        CDMA_NET_ID(3000000, Integer.class),
        CDMA_SYS_ID(3000000, Integer.class),
        CDMA_BSID(3000000, Integer.class),
        CS_CDMA_ASU(3000000, Integer.class),
        CS_CDMA_DBM(3000000, Integer.class),
        CS_CDMA_ECIO(3000000, Integer.class),
        CS_CDMA_LEVEL(3000000, Integer.class),
        CS_EVDO_DBM(3000000, Integer.class),
        CS_EVDO_ECIO(3000000, Integer.class),
        CS_EVDO_LEVEL(3000000, Integer.class),
        CS_EVDO_SNR(3000000, Integer.class),

        GSM_CID(3000000, Integer.class),
        GSM_LAC(3000000, Integer.class),
        GSM_MCC(3000000, Integer.class),
        GSM_MNC(3000000, Integer.class),
        GSM_ARFCN(3016000, Integer.class),
        GSM_BSIC(3016000, Integer.class),
        CS_GSM_ASU(3000000, Integer.class),
        CS_GSM_DBM(3000000, Integer.class),
        CS_GSM_LEVEL(3000000, Integer.class),

        LTE_CI(3000000, Integer.class),
        LTE_MCC(3000000, Integer.class),
        LTE_MNC(3000000, Integer.class),
        LTE_PCI(3000000, Integer.class),
        LTE_TAC(3000000, Integer.class),
        LTE_EARFCN(3016000, Integer.class),
        LTE_CI_CONNECTION_STATUS(3038000, Integer.class),
        CS_LTE_ASU(3000000, Integer.class),
        CS_LTE_DBM(3000000, Integer.class),
        CS_LTE_RSRQ(3038000, Integer.class),
        CS_LTE_RSSNR(3038000, Integer.class),
        CS_LTE_LEVEL(3000000, Integer.class),
        CS_LTE_TIMING_ADVANCE(3000000, Integer.class),

        WCDMA_CID(3000000, Integer.class),
        WCDMA_LAC(3000000, Integer.class),
        WCDMA_MCC(3000000, Integer.class),
        WCDMA_MNC(3000000, Integer.class),
        WCDMA_PSC(3000000, Integer.class),
        WCDMA_UARFCN(3016000, Integer.class),
        CS_WCDMA_ASU(3000000, Integer.class),
        CS_WCDMA_DBM(3000000, Integer.class),
        CS_WCDMA_LEVEL(3000000, Integer.class),

        NETWORK_TYPE_INT(3000000, Integer.class),
        NETWORK_TYPE(3000000, String.class),
        CALL_STATE(3000000, Integer.class),
        DATA_ENABLED(4038, Boolean.class),
        DATA_STATE(3000000, Integer.class),
        DATA_ACTIVITY(3000000, Integer.class),
        IS_NETWORK_ROAMING(3000000, Integer.class),
        NETWORK_ID(3000000, String.class),
        NETWORK_ID_SIM(3000000, String.class),
        NETWORK_NAME(3000000, String.class),
        NETWORK_NAME_SIM(3000000, String.class),
        PREFERRED_NETWORK_MODE(3012000, Integer.class),
        VOICE_NETWORK_TYPE_INT(3014000, Integer.class),

        /**
         * Written from the cellsInfo string, which the constructor sets to empty.
         */
        CELLS_INFO(3039000, String.class),


        SIM_CARRIER_ID(3041000, Integer.class),
        SIM_CARRIER_NAME(3051000, String.class),
        SIM_SPECIFIC_CARRIER_ID(3051000, Integer.class),
        SIM_SPECIFIC_CARRIER_NAME(3051000, String.class),
        ACTIVE_MODEM_COUNT(3060000, Integer.class),
        SUPPORTED_MODEM_COUNT(3060000, Integer.class);

        public final Class type;
        public final int version;

        CellField(int version, Class type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }

    /**
     * Signal and identity values per technology, none of them filled by the constructor. Each
     * primitive is reported only when its has flag is true. The boxed ARFCN, BSIC, EARFCN, UARFCN,
     * RSRQ, RSSNR and connection-status fields bypass the flags entirely.
     */
    public int csCdmaAsu;
    public int csCdmaDbm;
    public int csCdmaEcio;
    public int csCdmaLevel;
    public int csEvdoDbm;
    public int csEvdoEcio;
    public int csEvdoLevel;
    public int csEvdoSnr;
    /**
     * Gates the EVDO signal columns as well as the CDMA ones.
     */
    public boolean hasCsCdma;

    public Integer gsmArfcn;
    public int csGsmAsu;
    public boolean hasGsm;
    public int gsmMcc;
    public int gsmMnc;
    public Integer gsmBsic;
    public int gsmCsDbm;
    public int gsmCsLevel;

    public Integer lteEarfcn;
    public Integer lteCiConnectionStatus;
    public int lteCi;
    public int lteMcc;
    public int lteMnc;
    public int ltePci;
    public int lteTac;
    public int csLteAsu;
    public int csLteDbm;
    public Integer csLteRsrq;
    public Integer csLteRssnr;
    public int csLteLevel;
    public boolean hasLte;
    public int csLteTimingAdvance;

    public Integer wcdmaUarfcn;
    public int wcdmaCid;
    public int wcdmaLac;
    public int wcdmaMcc;
    public int wcdmaMnc;
    public int wcdmaPsc;
    public int csWcdmaAsu;
    public int csWcdmaDbm;
    public int csWcdmaLevel;
    public boolean hasWcdma;

    /**
     * Starts as an empty string, not null, unless reassigned.
     */
    public String cellsInfo;

    /**
     * tm may be null. Every telephony field then keeps its initial value, cellLocation stays null,
     * and only the settings-based fields can be filled. Each optional API is checked against
     * SDK_INT before use: P for carrier IDs, Q for specific carrier IDs and R for modem counts.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public CellSnapshot(TelephonyManager tm, NetworkTypeResolver networkTypeResolver) {
        final int sdkInt = Build.VERSION.SDK_INT;

        // Defaults come first so that any branch skipped for lack of a manager, permission or API
        // level leaves a known value: -1 carrier IDs, empty names and null modem counts.
        cellLocation = null;
        voiceNetworkTypeInt = 0;
        activeModemCount = null;
        supportedModemCount = null;
        simCarrierId = -1;
        simCarrierName = "";
        simSpecificCarrierId = -1;
        simSpecificCarrierName = "";
        cellsInfo = "";
        // The local named config is the permissions singleton; it decides whether location and
        // phone-state reads are attempted.
        PermissionsChecker config = PermissionsChecker.Holder.instance;

        if (null != tm) {
            this.telephonyManager = tm;
            // Without location permission cellLocation stays null, and neither the CDMA nor the
            // GSM block is filled; a SecurityException has the same effect.
            if (config.hasLocation()) {
                try {
                    this.cellLocation = tm.getCellLocation();
                } catch (SecurityException e) {
                }
            }
            this.networkTypeInt = networkTypeResolver.getNetworkType(tm);
            if (config.hasPhoneState()) {
                if (sdkInt >= Build.VERSION_CODES.N) {
                    this.voiceNetworkTypeInt = this.telephonyManager.getVoiceNetworkType();
                }
            }
            this.callState = tm.getCallState();
            this.isNetworkRoaming = tm.isNetworkRoaming();
            int dataStateTmp;
            // A SecurityException here is recorded as -1 rather than aborting the snapshot.
            try {
                dataStateTmp = tm.getDataState();
            } catch (SecurityException e) {
                dataStateTmp = -1;
            }
            this.dataState = dataStateTmp;
            this.dataActivity = tm.getDataActivity();
            this.networkId = tm.getNetworkOperator();
            this.networkIdSim = tm.getSimOperator();
            this.networkName = tm.getNetworkOperatorName();
            this.networkNameSim = tm.getSimOperatorName();

            if (sdkInt >= Build.VERSION_CODES.P) {
                this.simCarrierId = tm.getSimCarrierId();
                CharSequence carrierName = tm.getSimCarrierIdName();
                // A null name leaves the empty default, so the column is never null.
                if (carrierName != null)
                    this.simCarrierName = String.valueOf(carrierName);
            }

            if (sdkInt >= Build.VERSION_CODES.Q) {
                this.simSpecificCarrierId = tm.getSimSpecificCarrierId();
                CharSequence specificCarrierName = tm.getSimSpecificCarrierIdName();
                if (specificCarrierName != null)
                    this.simSpecificCarrierName = String.valueOf(specificCarrierName);
            }

            if (sdkInt >= Build.VERSION_CODES.R) {
                this.activeModemCount = tm.getActiveModemCount();
                this.supportedModemCount = tm.getSupportedModemCount();
            }
        }
        // Settings are read from the shared app context even when tm is null.
        Context context = SdkHelpers.appContext;
        if (null != context) {
            // From API 17 the key is read from Settings.Global, before that from Settings.Secure.
            // A missing key yields null instead of an exception.
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    this.preferredNetworkMode = Integer.valueOf(Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode"));
                } catch (Settings.SettingNotFoundException e) {
                    this.preferredNetworkMode = null;
                }
            } else {
                try {
                    this.preferredNetworkMode = Integer.valueOf(Settings.Secure.getInt(context.getContentResolver(), "preferred_network_mode"));
                } catch (Settings.SettingNotFoundException e) {
                    this.preferredNetworkMode = null;
                }
            }
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                // The default of 0 makes an absent setting count as disabled, so dataEnabled is
                // false rather than null on API 21 and later.
                this.dataEnabled = Boolean.valueOf(Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1);
            }
        }

        CellLocation cl = this.cellLocation;
        // instanceof is false for null, so a missing location falls through both branches.
        if ( cl instanceof CdmaCellLocation) {
            this.isCdma = true;
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) cl;
            this.cdmaBsid = cdmaLocation.getBaseStationId();
            this.cdmaLat = cdmaLocation.getBaseStationLatitude();
            this.cdmaLng = cdmaLocation.getBaseStationLongitude();
            this.cdmaNetId = cdmaLocation.getNetworkId();
            this.cdmaSysId = cdmaLocation.getSystemId();
        } else if ( cl instanceof GsmCellLocation) {
            this.isGsm = true;
            GsmCellLocation gsmLocation = (GsmCellLocation) cl;
            this.gsmCid = gsmLocation.getCid();
            this.gsmLac = gsmLocation.getLac();
        }
    }

    /**
     * Always EMPTY, whatever was captured.
     */
    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    /**
     * column must be a CellField; any other ColumnSpec throws ClassCastException. Primitive fields
     * are boxed only when their has/is flag is set, so an unfilled block stores null instead of 0.
     * Integer fields are returned as they are, where null means unset.
     */
    public Object getValue(ColumnSpec column) {
        switch ((CellField) column) {
            case CI_POPULATED:
                return Boolean.valueOf(cellInfoPopulated);
            case CDMA_LAT:
                return this.isCdma?Integer.valueOf(cdmaLat):null;
            case CDMA_LNG:
                return this.isCdma?Integer.valueOf(cdmaLng):null;
            case CDMA_NET_ID:
                return this.isCdma?Integer.valueOf(cdmaNetId):null;
            case CDMA_SYS_ID:
                return this.isCdma?Integer.valueOf(cdmaSysId):null;
            case CDMA_BSID:
                return this.isCdma?Integer.valueOf(cdmaBsid):null;
            case CS_CDMA_ASU:
                return this.hasCsCdma?Integer.valueOf(csCdmaAsu):null;
            case CS_CDMA_DBM:
                return this.hasCsCdma?Integer.valueOf(csCdmaDbm):null;
            case CS_CDMA_ECIO:
                return this.hasCsCdma?Integer.valueOf(csCdmaEcio):null;
            case CS_CDMA_LEVEL:
                return this.hasCsCdma?Integer.valueOf(csCdmaLevel):null;
            case CS_EVDO_DBM:
                return this.hasCsCdma?Integer.valueOf(csEvdoDbm):null;
            case CS_EVDO_ECIO:
                return this.hasCsCdma?Integer.valueOf(csEvdoEcio):null;
            case CS_EVDO_LEVEL:
                return this.hasCsCdma?Integer.valueOf(csEvdoLevel):null;
            case CS_EVDO_SNR:
                return this.hasCsCdma?Integer.valueOf(csEvdoSnr):null;
            case GSM_CID:
                return this.isGsm?Integer.valueOf(gsmCid):null;
            case GSM_LAC:
                return this.isGsm?Integer.valueOf(gsmLac):null;
            case GSM_MCC:
                return this.hasGsm?Integer.valueOf(gsmMcc):null;
            case GSM_MNC:
                return this.hasGsm?Integer.valueOf(gsmMnc):null;
            case GSM_ARFCN:
                return gsmArfcn;
            case GSM_BSIC:
                return gsmBsic;
            case CS_GSM_ASU:
                return this.hasGsm?Integer.valueOf(csGsmAsu):null;
            case CS_GSM_DBM:
                return this.hasGsm?Integer.valueOf(gsmCsDbm):null;
            case CS_GSM_LEVEL:
                return this.hasGsm?Integer.valueOf(gsmCsLevel):null;
            case LTE_CI:
                return this.hasLte?Integer.valueOf(lteCi):null;
            case LTE_MCC:
                return this.hasLte?Integer.valueOf(lteMcc):null;
            case LTE_MNC:
                return this.hasLte?Integer.valueOf(lteMnc):null;
            case LTE_PCI:
                return this.hasLte?Integer.valueOf(ltePci):null;
            case LTE_TAC:
                return this.hasLte?Integer.valueOf(lteTac):null;
            case LTE_EARFCN:
                return lteEarfcn;
            case LTE_CI_CONNECTION_STATUS:
                return lteCiConnectionStatus;
            case CS_LTE_ASU:
                return this.hasLte?Integer.valueOf(csLteAsu):null;
            case CS_LTE_DBM:
                return this.hasLte?Integer.valueOf(csLteDbm):null;
            case CS_LTE_RSRQ:
                return csLteRsrq;
            case CS_LTE_RSSNR:
                return csLteRssnr;
            case CS_LTE_LEVEL:
                return this.hasLte?Integer.valueOf(csLteLevel):null;
            case CS_LTE_TIMING_ADVANCE:
                return this.hasLte?Integer.valueOf(csLteTimingAdvance):null;
            case WCDMA_CID:
                return this.hasWcdma?Integer.valueOf(wcdmaCid):null;
            case WCDMA_LAC:
                return this.hasWcdma?Integer.valueOf(wcdmaLac):null;
            case WCDMA_MCC:
                return this.hasWcdma?Integer.valueOf(wcdmaMcc):null;
            case WCDMA_MNC:
                return this.hasWcdma?Integer.valueOf(wcdmaMnc):null;
            case WCDMA_PSC:
                return this.hasWcdma?Integer.valueOf(wcdmaPsc):null;
            case WCDMA_UARFCN:
                return wcdmaUarfcn;
            case CS_WCDMA_ASU:
                return this.hasWcdma?Integer.valueOf(csWcdmaAsu):null;
            case CS_WCDMA_DBM:
                return this.hasWcdma?Integer.valueOf(csWcdmaDbm):null;
            case CS_WCDMA_LEVEL:
                return this.hasWcdma?Integer.valueOf(csWcdmaLevel):null;
            case NETWORK_TYPE_INT:
                // Network type is stored twice: as the raw integer and as the string SdkHelpers
                // derives from that same integer.
                return Integer.valueOf(this.networkTypeInt);
            case NETWORK_TYPE:
                return SdkHelpers.getCurrentNetworkTypeString(this.networkTypeInt);
            case CALL_STATE:
                return Integer.valueOf(callState);
            case DATA_ENABLED:
                return this.dataEnabled;
            case DATA_STATE:
                return Integer.valueOf(dataState);
            case DATA_ACTIVITY:
                return Integer.valueOf(dataActivity);
            case IS_NETWORK_ROAMING:
                return Boolean.valueOf(this.isNetworkRoaming);
            case NETWORK_ID:
                return this.networkId;
            case NETWORK_ID_SIM:
                return this.networkIdSim;
            case NETWORK_NAME:
                return this.networkName;
            case NETWORK_NAME_SIM:
                return this.networkNameSim;
            case PREFERRED_NETWORK_MODE:
                return this.preferredNetworkMode;
            case VOICE_NETWORK_TYPE_INT:
                // This column and the SIM carrier ID columns box values that are never null, so
                // their defaults of 0 or -1 are written as numbers.
                return this.voiceNetworkTypeInt;
            case CELLS_INFO:
                return this.cellsInfo;
            case SIM_CARRIER_ID:
                return this.simCarrierId;
            case SIM_CARRIER_NAME:
                return this.simCarrierName;
            case SIM_SPECIFIC_CARRIER_ID:
                return this.simSpecificCarrierId;
            case SIM_SPECIFIC_CARRIER_NAME:
                return this.simSpecificCarrierName;
            case ACTIVE_MODEM_COUNT:
                return this.activeModemCount;
            case SUPPORTED_MODEM_COUNT:
                return this.supportedModemCount;
            // Every current constant has a case. A constant added to CellField without one lands
            // here and is always written as null.
            default:
                return null;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {

        // Every column is written each time, including nulls. The caller's ContentValues is filled
        // and returned; no new object is created.
        for (CellField column : CellField.values()) {
            SdkHelpers.putContentValue(values, column.getName(), getValue(column));
        }

        return values;
    }

    /**
     * True only when the new LAC and CID are both known (not -1) and at least one differs from the
     * old pair. New 12/7 against old 12/5 gives true, new 12/5 against old 12/5 gives false, and a
     * new CID of -1 gives false whatever the old values.
     */
    public final boolean hasCellMoved(int newLac, int newCid, int oldLac, int oldCid) {
        return newLac != -1 && newCid != -1 && (newLac != oldLac || newCid != oldCid);
    }
}

/*
 * update stores a SignalStrength with the wall-clock time of the call. getValue maps each
 * SignalField to a getter on that snapshot, and fillContentValues writes every field through
 * getValue. The status is always EMPTY, so the data travels only in the columns.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

import java.util.List;
import java.util.concurrent.ExecutorService;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * The latest signal strength of one SIM and when it came. Pushed updates are taken on executor,
 * which SignalStrengthMonitor shuts down under lock when it stops.
 */
public class SignalData implements MeasurementOutput {
    /**
     * SignalStrengthHandler holds this lock while it checks and replaces executor, so two
     * concurrent updates cannot each start their own executor.
     */
    public final Object lock = new Object();
    /**
     * Null until the first pushed update. It is replaced by a new single-thread executor whenever
     * it is found shut down.
     */
    public ExecutorService executor;
    /**
     * Volatile, so a value written on the executor thread is visible to getValue called from
     * another thread.
     */
    public volatile SignalStrength signalStrength;
    public volatile long updateTime;

    /**
     * All thirteen columns share version 3000000.
     */
    public enum SignalField implements ColumnSpec {
        GSM_SIGNAL_STRENGTH(3000000, Integer.class),
        GSM_BIT_ERROR_RATE(3000000, Integer.class),
        CDMA_DBM(3000000, Integer.class),
        CDMA_ECIO(3000000, Integer.class),
        EVDO_DBM(3000000, Integer.class),
        EVDO_ECIO(3000000, Integer.class),
        EVDO_SNR(3000000, Integer.class),
        LTE_RSRP(3000000, Integer.class),
        LTE_RSRQ(3000000, Integer.class),
        LTE_RSSNR(3000000, Integer.class),
        LTE_CQI(3000000, Integer.class),
        SIGNAL_STRENGTH_STRING(3000000, String.class),
        SIGNAL_STRENGTH_TIME(3000000, Long.class);

        public final Class type;
        public final int version;

        SignalField(int version, Class type) {
            this.type = type;
            this.version = version;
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
     * The timestamp is taken when the value is stored here, on whatever thread calls update.
     */
    public void update(SignalStrength signalStrength) {
        this.signalStrength = signalStrength;
        this.updateTime = System.currentTimeMillis();
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    /**
     * Null for every field until a signal strength came. The LTE fields need API 29.
     */
    @SuppressWarnings("deprecation")
    public Object getValue(SignalField field) {
        // The volatile field is read once, so every getter below works on the same snapshot even
        // if update replaces it meanwhile.
        SignalStrength ss = signalStrength;
        if (ss == null) {
            return null;
        }
        switch (field) {
            case GSM_SIGNAL_STRENGTH:
                return ss.getGsmSignalStrength();
            case GSM_BIT_ERROR_RATE:
                return ss.getGsmBitErrorRate();
            case CDMA_DBM:
                return ss.getCdmaDbm();
            case CDMA_ECIO:
                return ss.getCdmaEcio();
            case EVDO_DBM:
                return ss.getEvdoDbm();
            case EVDO_ECIO:
                return ss.getEvdoEcio();
            case EVDO_SNR:
                return ss.getEvdoSnr();
            case SIGNAL_STRENGTH_STRING:
                return ss.toString();
            case SIGNAL_STRENGTH_TIME:
                return updateTime;
            // The four LTE fields fall through to here and are handled by the second switch.
            default:
                break;
        }
        // getCellSignalStrengths exists from API 29, so older devices get null for the four LTE
        // fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        List<CellSignalStrengthLte> lte = ss.getCellSignalStrengths(CellSignalStrengthLte.class);
        // With no LTE entry the LTE columns are null, and get(0) is never reached.
        if (lte.isEmpty()) {
            return null;
        }
        switch (field) {
            case LTE_RSRP:
                // Only the first LTE entry is reported. Any further entries are ignored.
                return lte.get(0).getRsrp();
            case LTE_RSRQ:
                return lte.get(0).getRsrq();
            case LTE_RSSNR:
                return lte.get(0).getRssnr();
            case LTE_CQI:
                return lte.get(0).getCqi();
            default:
                return null;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        for (SignalField field : SignalField.values()) {
            SdkHelpers.putContentValue(values, field.getName(), getValue(field));
        }
        return values;
    }
}

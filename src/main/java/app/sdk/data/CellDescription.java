package app.sdk.data;

import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;

import org.json.JSONException;
import org.json.JSONObject;


import app.sdk.ProcessEnvironment;

/**
 * One cell as a JSON object for the CELLS_INFO column and the cell_scan rows: the fields every
 * cell has, then those of its technology, added by the subclass.
 */
public class CellDescription {
    public final JSONObject json = new JSONObject();

    public CellDescription(CellInfo cellInfo, String type, ProcessEnvironment environment) {
        put("type", type);
        put("registered", cellInfo.isRegistered());
        put("timestamp", cellInfo.getTimeStamp());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            put("connection_status", cellInfo.getCellConnectionStatus());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CellIdentity identity = cellInfo.getCellIdentity();
            put("mcc", identity.getMccString());
            put("mnc", identity.getMncString());
            CellSignalStrength signal = cellInfo.getCellSignalStrength();
            put("asu", signal.getAsuLevel());
            put("dbm", signal.getDbm());
            put("level", signal.getLevel());
        }
    }

    /**
     * The description of the cell's own technology, or null for a technology this API level does
     * not know.
     */
    public static CellDescription of(CellInfo cellInfo, ProcessEnvironment environment) {
        if (cellInfo instanceof CellInfoWcdma) {
            return new WcdmaCellDescription((CellInfoWcdma) cellInfo, environment);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return new NrCellDescription((CellInfoNr) cellInfo, environment);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
            return new TdscdmaCellDescription((CellInfoTdscdma) cellInfo, environment);
        } else if (cellInfo instanceof CellInfoCdma) {
            return new CdmaCellDescription((CellInfoCdma) cellInfo, environment);
        } else if (cellInfo instanceof CellInfoGsm) {
            return new GsmCellDescription((CellInfoGsm) cellInfo, environment);
        } else if (cellInfo instanceof CellInfoLte) {
            return new LteCellDescription((CellInfoLte) cellInfo, environment);
        }
        return null;
    }

    /**
     * Values the platform reports as unavailable (Integer.MAX_VALUE, CellInfo.UNAVAILABLE) are
     * left out.
     */
    public final void put(String key, Object value) {
        if (value == null || (value instanceof Integer && (Integer) value == Integer.MAX_VALUE)) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}

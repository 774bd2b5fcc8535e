/*
 * Describes an LTE cell: the shared fields plus its identity (cell id, physical cell id, tracking
 * area code, EARFCN) and its signal readings (RSRP, RSRQ, RSSNR, timing advance), each left out by
 * put when the platform marks it unavailable.
 */
package app.sdk.data;

import android.telephony.CellInfoLte;
import android.telephony.CellIdentityLte;
import android.telephony.CellSignalStrengthLte;

import app.sdk.ProcessEnvironment;

public class LteCellDescription extends CellDescription {
    public LteCellDescription(CellInfoLte cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "lte", environment);
        CellIdentityLte identity = cellInfo.getCellIdentity();
        put("ci", identity.getCi());
        put("pci", identity.getPci());
        put("tac", identity.getTac());
        put("earfcn", identity.getEarfcn());
        CellSignalStrengthLte signal = cellInfo.getCellSignalStrength();
        put("rsrp", signal.getRsrp());
        put("rsrq", signal.getRsrq());
        put("rssnr", signal.getRssnr());
        put("timing_advance", signal.getTimingAdvance());
    }
}

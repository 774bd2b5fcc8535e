/*
 * Describes a GSM cell: the shared fields plus location area, cell id, ARFCN and BSIC, each
 * dropped by put when the platform reports it as unavailable.
 */
package app.sdk.data;

import android.telephony.CellInfoGsm;
import android.telephony.CellIdentityGsm;

import app.sdk.ProcessEnvironment;

public class GsmCellDescription extends CellDescription {
    public GsmCellDescription(CellInfoGsm cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "gsm", environment);
        CellIdentityGsm identity = cellInfo.getCellIdentity();
        put("lac", identity.getLac());
        put("cid", identity.getCid());
        put("arfcn", identity.getArfcn());
        put("bsic", identity.getBsic());
    }
}

/*
 * Describes a WCDMA cell: the shared fields plus LAC, CID, primary scrambling code and UARFCN,
 * each left out by put when the platform has no value.
 */
package app.sdk.data;

import android.telephony.CellInfoWcdma;
import android.telephony.CellIdentityWcdma;

import app.sdk.ProcessEnvironment;

public class WcdmaCellDescription extends CellDescription {
    public WcdmaCellDescription(CellInfoWcdma cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "wcdma", environment);
        CellIdentityWcdma identity = cellInfo.getCellIdentity();
        put("lac", identity.getLac());
        put("cid", identity.getCid());
        put("psc", identity.getPsc());
        put("uarfcn", identity.getUarfcn());
    }
}

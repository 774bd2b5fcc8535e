/*
 * Describes a TD-SCDMA cell: the shared fields plus LAC, CID, CPID and UARFCN. CellDescription.of
 * builds one only on API 29 and later.
 */
package app.sdk.data;

import android.telephony.CellInfoTdscdma;
import android.telephony.CellIdentityTdscdma;

import app.sdk.ProcessEnvironment;

public class TdscdmaCellDescription extends CellDescription {
    public TdscdmaCellDescription(CellInfoTdscdma cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "tdscdma", environment);
        CellIdentityTdscdma identity = cellInfo.getCellIdentity();
        put("lac", identity.getLac());
        put("cid", identity.getCid());
        put("cpid", identity.getCpid());
        put("uarfcn", identity.getUarfcn());
    }
}

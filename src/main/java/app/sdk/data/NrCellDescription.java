/*
 * Describes a 5G NR cell: the shared fields plus NCI, PCI, TAC and NR-ARFCN. The identity is cast
 * because CellInfoNr returns the general CellIdentity type.
 */
package app.sdk.data;

import android.telephony.CellInfoNr;
import android.telephony.CellIdentityNr;

import app.sdk.ProcessEnvironment;

public class NrCellDescription extends CellDescription {
    public NrCellDescription(CellInfoNr cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "nr", environment);
        CellIdentityNr identity = (CellIdentityNr) cellInfo.getCellIdentity();
        put("nci", identity.getNci());
        put("pci", identity.getPci());
        put("tac", identity.getTac());
        put("nrarfcn", identity.getNrarfcn());
    }
}

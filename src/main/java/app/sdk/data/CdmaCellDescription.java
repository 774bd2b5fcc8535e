/*
 * Describes a CDMA cell: the fields shared by every cell plus base station, system and network ids
 * and the base station latitude and longitude, each left out by put when the platform has no
 * value.
 */
package app.sdk.data;

import android.telephony.CellInfoCdma;
import android.telephony.CellIdentityCdma;

import app.sdk.ProcessEnvironment;

public class CdmaCellDescription extends CellDescription {
    public CdmaCellDescription(CellInfoCdma cellInfo, ProcessEnvironment environment) {
        super(cellInfo, "cdma", environment);
        CellIdentityCdma identity = cellInfo.getCellIdentity();
        put("bsid", identity.getBasestationId());
        put("sid", identity.getSystemId());
        put("nid", identity.getNetworkId());
        put("lat", identity.getLatitude());
        put("lng", identity.getLongitude());
    }
}

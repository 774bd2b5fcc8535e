package lib.collect.base.common.env.network;

/**
 * Signal family of a network type. CellInfoReader and UiFieldsOfNeighbourCellsForOs switch on the
 * ordinals, and the names cross IPC, so order and names are fixed.
 */
public enum NetworkFamily {
    UNKNOWN,
    EVDO,
    GSM,
    CDMA,
    WCDMA,
    LTE
}

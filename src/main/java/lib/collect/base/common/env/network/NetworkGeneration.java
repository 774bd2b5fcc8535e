package lib.collect.base.common.env.network;

/**
 * Generation of the mobile network. The names cross IPC (UiFieldsForOs).
 */
public enum NetworkGeneration {
    UNKNOWN,
    TWO_G,
    THREE_G,
    THREE_POINT5_G,
    FOUR_G,
    IWLAN,
    OUT_OF_SERVICE,
    EMERGENCY_CALLS_ONLY,
    CELL_RADIO_OFF
}

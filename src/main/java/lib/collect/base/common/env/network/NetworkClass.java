package lib.collect.base.common.env.network;

/**
 * Class of the mobile network. RemoteConfig.getServerSelectionLatencyThreshold switches on the
 * ordinals, so the order is fixed.
 */
public enum NetworkClass {
    UNKNOWN,
    TWO_G,
    TWO_G_P,
    THREE_G,
    THREE_G_P,
    FOUR_G
}

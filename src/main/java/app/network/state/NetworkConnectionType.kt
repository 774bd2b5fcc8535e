package app.network.state

/** Different network (WiFi, Mobile) connection states. */
enum class NetworkConnectionType {
  WIFI,
  MOBILE,
  /**
   * NONE is the default connection type in NetworkUiState until a connection is known.
   */
  NONE,
}

package app.sdk.control

/**
 * What the app asks of an SDK: enable or disable it, start or stop its collection, and tell its
 * process and client identifier.
 */
interface SdkController {
  fun enableSdk()

  fun disableSdk()

  fun setEnabled(enabled: Boolean)

  fun startCollection()

  fun stopCollection()

  fun isEnabled(): Boolean

  fun getClientIdentifier(): String?

  fun isSdkProcess(processName: String): Boolean
}

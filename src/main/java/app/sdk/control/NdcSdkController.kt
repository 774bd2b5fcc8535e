/*
 * Implements SdkController by routing every call through SdkHelpers. startCollection and
 * setEnabled(true) call checkInitAndStart with ConsentLevel.ON.value. disableSdk passes 0, and
 * stopCollection and setEnabled(false) both reuse disableSdk. enableSdk instead calls initSdk with
 * a RequestConfig and the stored isAcRequired preference. SdkNotInitialisedException from
 * checkInitAndStart is swallowed, so these calls quietly do nothing until initialisation has
 * succeeded.
 */
package app.sdk.control

import android.content.Context
import app.preferences.PreferencesManager
import com.raltatia.datacollection.exceptions.ApiKeyErrorException
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException
import app.helpers.SdkHelpers
import app.telemetry.AppUtils
import e.c.a.apikey.RequestConfig

class NdcSdkController(
  private val context: Context,
  private val preferencesManager: PreferencesManager
) : SdkController {

  override fun disableSdk() {
    try {
      // The level 0 here is the value the off paths use, where the start paths pass
      // ConsentLevel.ON.value.
      SdkHelpers.checkInitAndStart(context, 0)
    } catch (sdkNotInitialisedException: SdkNotInitialisedException) {
      // do nothing
    }
  }

  override fun enableSdk() {
    // The preference is read fresh on every call and passed to initSdk unchanged.
    val isAcRequired = preferencesManager.isAcRequired()
    try {
      SdkHelpers.initSdk(
          context,
          RequestConfig(
              "5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/aUSy9EXZx0Dygy8hBgXBrpG2G6qj3ZgqnNLpAJHRBEeVz8So6K4gV1bgdiOkFGBw+wdgbgURyMnkF7HuSaDuyjpu7E1DQ6pgSXm3LmCZX0VhW5vamoDFAU83fJTeOfZ1/uBTT1/pPoUAncFRQixMtX95yQuihgfOvXEL74xHOlIcA3grxUjI7YuMfo3QcIC3QR98VkRhSXJqWbmtmP3AK3TW/e9KWfcSd0z/EdJisEaBWq7ru2S1ZxQShOc9fQ7mAsqyvu+ijmQwH651yhgtSoWJEguHz8xizvVnLeNU0yDokUSs4+0QUYFsvAuc43e9UEIr3sm+64seE4I4uNzJhndVSGK26TyT+vfOFzsF3Sfk4u4zZspkiky0yLbN5Vd5ZUHSh/+qKjYxvDmQqobd4aP2zXGoc9dP34/2pvozHSNKEZTM3kc7RGAInwZungxwME2z1tdUgeNEMzSDwVLbNa8cCWHNBPCR1i3JFbqS+Wit3SCA+fRJl49crRRNW2dDkvGrE+qtaFNHEM+/eDgOtj2LsnuiuoPg7s6BteH3MGLyDyHiDEB4Fn0QLyMp/Vv+1iPeR6QLsDTsKqKAY6pEsmJKdx8MywB1n5xGc0r4/THA5inIbNQg=="
          ),
          isAcRequired
      )
    } catch (exception: SdkNotInitialisedException) {
      // Both exception types are logged under the tag "Utils" and not rethrown, so callers cannot
      // tell whether initialisation succeeded.
      SdkHelpers.logException("Utils", exception)
    } catch (exception: ApiKeyErrorException) {
      SdkHelpers.logException("Utils", exception)
    }
  }

  override fun setEnabled(enabled: Boolean) {
    if (enabled) {
      try {
        SdkHelpers.checkInitAndStart(context, PreferencesManager.ConsentLevel.ON.value)
      } catch (sdkNotInitialisedException: SdkNotInitialisedException) {
        // do nothing
      }
    } else {
      disableSdk()
    }
  }

  override fun getClientIdentifier(): String? {
    // May return null, and reads the value under "device_id_time" through
    // SdkHelpers.readStringFromProvider.
    return SdkHelpers.readStringFromProvider(context, "device_id_time")
  }

  override fun stopCollection() {
    disableSdk()
  }

  override fun isEnabled(): Boolean {
    // The result comes from AppUtils.isNdcBackgroundProcess, not from the stored preference or the
    // consent level.
    return AppUtils.isNdcBackgroundProcess(context)
  }

  override fun startCollection() {
    try {
      // Makes the same call as setEnabled(true), so the two stay interchangeable.
      SdkHelpers.checkInitAndStart(context, PreferencesManager.ConsentLevel.ON.value)
    } catch (sdkNotInitialisedException: SdkNotInitialisedException) {
      // do nothing
    }
  }

  override fun isSdkProcess(processName: String): Boolean {
    // Matches on the suffix only. For example, "app:ndc_background_sdk" returns true.
    return processName.endsWith(":ndc_background_sdk")
  }
}

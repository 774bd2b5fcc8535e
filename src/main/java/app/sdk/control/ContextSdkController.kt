/*
 * Implements SdkController by calling into k_2.C3, r.a_4 and d_2. Every path that touches
 * sdkRuntime first passes the Application to N0 before making any other call on it. disableSdk and
 * enableSdk act only when SdkHelpers.isSdkEnabled reports the opposite state. Each then sets
 * p().j, calls l(), and sends r.a_4.a a Bundle tagged with an EXECUTION_TYPE enum. startCollection
 * and stopCollection are guarded by e.c.b.d.b.b(context) and toggle k0().b and r.a_4.f together,
 * and setEnabled simply chooses between them.
 */
package app.sdk.control

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.helpers.SdkHelpers
import e.c.b.a.k_2
import e.c.b.c.v.e_2
import e.c.b.c.v.r
import e.c.b.d.d_2

class ContextSdkController(private val context: Context) : SdkController {
  override fun disableSdk() {
    // Runs only while the SDK reports enabled, so a repeated call does nothing. The cast of
    // applicationContext to Application throws ClassCastException if it is not one.
    if (SdkHelpers.isSdkEnabled(e.c.b.d.b.a_4, context.applicationContext as Application)) {
      k_2.C3.let { sdkRuntime ->
        sdkRuntime.N0(context.applicationContext as Application)
        sdkRuntime.p().j(false)
        val sdkService = r.a_4
        sdkRuntime.l()
        sdkService.a(
            context,
            Bundle().apply {
              // Puts e_2.DISABLE_SDK under the key "EXECUTION_TYPE". enableSdk uses the same key
              // with ENABLE_SDK, and the rest of the sequence is identical apart from the flag
              // passed to j.
              SdkHelpers.putEnumExtra(
                  this,
                  "EXECUTION_TYPE",
                  e_2.DISABLE_SDK
              )
            }
        )
      }
    }
  }

  override fun enableSdk() {
    // This runs on every call, before the enabled check and regardless of its result. It passes
    // the same string literal that NdcSdkController puts in its RequestConfig.
    e.c.b.d.b.c(context,
        "5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/aUSy9EXZx0Dygy8hBgXBrpG2G6qj3ZgqnNLpAJHRBEeVz8So6K4gV1bgdiOkFGBw+wdgbgURyMnkF7HuSaDuyjpu7E1DQ6pgSXm3LmCZX0VhW5vamoDFAU83fJTeOfZ1/uBTT1/pPoUAncFRQixMtX95yQuihgfOvXEL74xHOlIcA3grxUjI7YuMfo3QcIC3QR98VkRhSXJqWbmtmP3AK3TW/e9KWfcSd0z/EdJisEaBWq7ru2S1ZxQShOc9fQ7mAsqyvu+ijmQwH651yhgtSoWJEguHz8xizvVnLeNU0yDokUSs4+0QUYFsvAuc43e9UEIr3sm+64seE4I4uNzJhndVSGK26TyT+vfOFzsF3Sfk4u4zZspkiky0yLbN5Vd5ZUHSh/+qKjYxvDmQqobd4aP2zXGoc9dP34/2pvozHSNKEZTM3kc7RGAInwZungxwME2z1tdUgeNEMzSDwVLbNa8cCWHNBPCR1i3JFbqS+Wit3SCA+fRJl49crRRNW2dDkvGrE+qtaFNHEM+/eDgOtj2LsnuiuoPg7s6BteH3MGLyDyHiDEB4Fn0QLyMp/Vv+1iPeR6QLsDTsKqKAY6pEsmJKdx8MywB1n5xGc0r4/THA5inIbNQg==")
    // Mirrors disableSdk and acts only while the SDK reports disabled.
    if (!SdkHelpers.isSdkEnabled(e.c.b.d.b.a_4, context.applicationContext as Application)) {
      k_2.C3.let { sdkRuntime ->
        sdkRuntime.N0(context.applicationContext as Application)
        sdkRuntime.p().j(true)
        val sdkService = r.a_4
        sdkRuntime.l()
        sdkService.a(
            context,
            Bundle().apply {
              SdkHelpers.putEnumExtra(
                  this,
                  "EXECUTION_TYPE",
                  e_2.ENABLE_SDK
              )
            }
        )
      }
    }
  }

  override fun setEnabled(enabled: Boolean) {
    if (enabled) {
      startCollection()
    } else {
      stopCollection()
    }
  }

  override fun getClientIdentifier() = e.c.b.d.b.a(context)

  override fun stopCollection() {
    k_2.C3.let { sdkRuntime ->
      sdkRuntime.N0(context.applicationContext as Application)
      // Runs only when b(context) returns true. k0().b and r.a_4.f are both set to false, and only
      // then is d_2.b.c called.
      if (e.c.b.d.b.b(context)) {
        sdkRuntime.k0().b(false)
        r.a_4.f(context, false)
        d_2.b.c(context)
      }
    }
  }

  override fun isEnabled(): Boolean {
    return e.c.b.d.b.d(context)
  }

  override fun startCollection() {
    k_2.C3.let { sdkRuntime ->
      sdkRuntime.N0(context.applicationContext as Application)
      val scheduler = d_2.b
      // The result of this call is ignored. a() is called again below as part of the start
      // condition.
      scheduler.a()
      if (!e.c.b.d.b.b(context)) {
        sdkRuntime.k0().b(true)
        r.a_4.f(context, true)
        // Because && short-circuits, the second scheduler.a() runs only when d_2.a_4.get() is
        // true, and scheduler.b runs only when both are true.
        if (d_2.a_4.get() && scheduler.a()) {
          scheduler.b(context)
        }
      }
    }
  }

  override fun isSdkProcess(processName: String): Boolean {
    // Checks only the suffix. For example, "app:raltatia_sdk" returns true, while "app" returns
    // false.
    return processName.endsWith(":raltatia_sdk")
  }
}

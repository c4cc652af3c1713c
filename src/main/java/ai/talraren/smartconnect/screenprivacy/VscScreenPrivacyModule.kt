package ai.talraren.smartconnect.screenprivacy

import android.app.Activity
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Screen-privacy module:
 *
 *  - `capability()` returns fixed flags: `screenshotsRefused` and `switcherCover`
 *    are always `true` on Android.
 *  - `setProtected(boolean)` sets/clears `WindowManager.LayoutParams.FLAG_SECURE`
 *    on the current Activity's window.
 *
 * The flag is re-applied when the Activity enters the foreground, and cleared
 * when the module is destroyed.
 */
class VscScreenPrivacyModule : Module() {
  /**
   * Written by module calls and read on the UI thread.
   */
  @Volatile
  private var protectedNow: Boolean = false

  override fun definition() = ModuleDefinition {
    Name("VscScreenPrivacy")

    Function("capability") {
      mapOf(
        "platform" to "android",
        "screenshotsRefused" to true,
        "switcherCover" to true,
      )
    }

    Function("setProtected") { isProtected: Boolean ->
      protectedNow = isProtected
      apply(appContext.currentActivity)
    }

    // Reapplies the flag to whichever Activity is current, which may not be the one flagged
    // before.
    OnActivityEntersForeground {
      apply(appContext.currentActivity)
    }

    OnDestroy {
      protectedNow = false
      apply(appContext.currentActivity)
    }
  }

  private fun apply(activity: Activity?) {
    if (activity == null) return
    // Window flags are changed on the UI thread. protectedNow is read when the block runs, so the
    // latest value applies.
    activity.runOnUiThread {
      val window = activity.window ?: return@runOnUiThread
      if (protectedNow) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      }
    }
  }
}

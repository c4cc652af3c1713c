/*
 * Hosts the React Native "main" component through an Expo-wrapped delegate with the
 * new-architecture Fabric flag. It registers the splash screen before the activity is created and
 * keeps the navigation bar icon colour matched to night mode on each configuration change. On
 * Android 11 and earlier, back press sends the task to the background instead of finishing it.
 */
package ai.talraren.smartcalendar

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Masks out only the night bits of uiMode, so the result does not depend on the other UI mode
    // flags.
    val isDark = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    // Light navigation bar means dark icons, so they are enabled only when the new configuration
    // is not night mode.
    controller.isAppearanceLightNavigationBars = !isDark
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen must be registered before super.onCreate builds the React view.
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means no saved view state is ever restored, so
    // the React tree always starts fresh.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
   * wrapped for Expo.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
      // Covers API 30 (R) and below; from S on, the framework's own back handling is used.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when this activity is not the task root, and that case
          // falls through to a normal finish.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S and later.
      super.invokeDefaultOnBackPressed()
  }
}

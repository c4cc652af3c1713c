/*
 * Stand-in for expo-splash-screen's SplashScreenManager (Expo's React Native glue is not in this
 * repository): with no JavaScript bundle to wait for, there is no splash screen to hold.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}

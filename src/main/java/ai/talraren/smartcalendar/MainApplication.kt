/*
 * Sets up the application-wide React Native host and forwards lifecycle events to Expo modules.
 * The host is built lazily from the autolinked package list the first time it is read. onCreate
 * sets the release level, then loads React Native, then notifies Expo, and configuration changes
 * are forwarded to Expo after the framework handles them.
 */
package ai.talraren.smartcalendar

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first access, so the package list is read only when React Native first asks for
   * the host.
   */
  override val reactHost: ReactHost by lazy {
    val packageList = PackageList(this).packages
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packageList,
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable".uppercase() gives "STABLE", which resolves to ReleaseLevel.STABLE, the same
          // value the catch branch returns.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // Runs after the release level is set so the loader sees the chosen level.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}

/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (Expo's React Native glue is not in this
 * repository): none of the registered packages listens to the application's lifecycle.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

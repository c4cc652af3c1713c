/*
 * Stand-in for Expo's ExpoReactHostFactory and the React host it builds (React Native's runtime does
 * not load on this JVM). The host creates the registered Expo modules when it starts, with the
 * application as their reactContext and the resumed activity as their currentActivity.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

class ExpoReactHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)
  private var started = false

  override fun start() {
    if (started) return
    started = true
    packages.filterIsInstance<ExpoModulesPackage>()
      .flatMap { it.moduleClassNames }
      .forEach { appContext.register(Class.forName(it).getDeclaredConstructor().newInstance() as Module) }
  }

  override fun onHostResume(activity: Activity?) {
    activity?.let(appContext::onActivityEntersForeground)
  }

  override fun onHostPause(activity: Activity?) = Unit

  override fun onHostDestroy(activity: Activity?) {
    activity?.let(appContext::onActivityDestroys)
  }

  override fun onBackPressed(): Boolean = false
}

/*
 * Stand-in for React Native's ReactHost interface (react-android's native libraries do not load on
 * this JVM).
 */
package com.facebook.react

import android.app.Activity

interface ReactHost {
  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  /** True when JavaScript handled the press. */
  fun onBackPressed(): Boolean
}

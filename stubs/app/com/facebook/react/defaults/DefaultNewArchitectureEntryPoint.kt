/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android's native libraries do
 * not load on this JVM).
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true

  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}

/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint (react-android's native libraries do
 * not load on this JVM): there are no native libraries to load here.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}

/*
 * Stand-in for React Native's generated PackageList (react-android's native libraries do not load on
 * this JVM). Autolinking puts Expo's package in it, which carries the modules that
 * expo-module.config.json registers.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}

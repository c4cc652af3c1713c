/*
 * Stand-in for React Native's ReactApplication interface (react-android's native libraries do not
 * load on this JVM).
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}

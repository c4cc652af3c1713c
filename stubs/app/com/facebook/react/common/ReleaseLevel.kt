/*
 * Stand-in for React Native's ReleaseLevel (react-android's native libraries do not load on this JVM).
 */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }

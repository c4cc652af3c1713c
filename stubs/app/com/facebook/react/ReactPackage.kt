/*
 * Stand-in for React Native's ReactPackage interface (react-android's native libraries do not load
 * on this JVM).
 */
package com.facebook.react

interface ReactPackage

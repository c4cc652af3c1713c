/*
 * Stand-in for expo-modules-core's Promise (Expo's module host is not in this repository): the
 * handle that an AsyncFunction taking a Promise settles.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (FCM's servers cannot be had here, and the
 * real client cannot be pointed elsewhere): one delivered message, its data, the priority it was
 * delivered at and the one its sender asked for, and its notification block, which a data message
 * does not have.
 */
package com.google.firebase.messaging

class RemoteMessage(
  val data: Map<String, String>,
  val priority: Int = PRIORITY_NORMAL,
  val originalPriority: Int = priority,
  val notification: Notification? = null,
) {
  /** The notification block of a message that has one. */
  class Notification

  companion object {
    const val PRIORITY_UNKNOWN = 0
    const val PRIORITY_HIGH = 1
    const val PRIORITY_NORMAL = 2
  }
}

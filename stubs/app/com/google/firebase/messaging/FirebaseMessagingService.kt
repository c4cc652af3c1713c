/*
 * Stand-in for Firebase Cloud Messaging's service base class (FCM's servers cannot be had here, and
 * the real client cannot be pointed elsewhere): the app's subclass, found by its MESSAGING_EVENT
 * intent filter, is handed each data message and each new registration token, on a background
 * thread as FCM does.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
  /** A data message for this app. */
  open fun onMessageReceived(message: RemoteMessage) = Unit

  /** FCM issued this app a new registration token. */
  open fun onNewToken(token: String) = Unit

  override fun onBind(intent: Intent?): IBinder? = null
}

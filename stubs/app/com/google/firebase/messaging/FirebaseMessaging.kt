/*
 * Stand-in for Firebase Cloud Messaging's client (FCM's servers cannot be had here, and the real
 * client cannot be pointed elsewhere): the registration token the app asks for. The token is made
 * once per process from random bytes, in the URL-safe form and length FCM's tokens have, until FCM
 * issues a new one (the start's `token` line).
 */
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
  @Volatile
  private var issued: String = ByteArray(120).also { SecureRandom().nextBytes(it) }
    .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

  /** FCM's servers issue the device a new token; the app hears of it through its service. */
  fun renew(token: String) {
    issued = token
  }

  /** The device's registration token. */
  val token: Task<String> get() = Tasks.forResult(issued)

  companion object {
    private val shared by lazy { FirebaseMessaging() }

    @JvmStatic
    fun getInstance(): FirebaseMessaging = shared
  }
}

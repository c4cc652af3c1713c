/*
 * Stand-in for Firebase Cloud Messaging's client (FCM's servers cannot be had here, and the real
 * client cannot be pointed elsewhere): the registration token the app asks for. The token is made
 * once per process from random bytes, in the URL-safe form and length FCM's tokens have.
 */
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
  private val issued: String by lazy {
    val bytes = ByteArray(120).also { SecureRandom().nextBytes(it) }
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  /** The device's registration token. */
  val token: Task<String> get() = Tasks.forResult(issued)

  companion object {
    private val shared by lazy { FirebaseMessaging() }

    @JvmStatic
    fun getInstance(): FirebaseMessaging = shared
  }
}

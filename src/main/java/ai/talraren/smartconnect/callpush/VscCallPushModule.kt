/*
 * Exposes the call push native surface to JavaScript. A token request goes to Firebase Messaging,
 * and a valid token is handed to VscCallPushTokenRegistry before the promise resolves. While
 * JavaScript observes onCallPushToken, this module is attached to that registry as its sink, and
 * token changes arrive back through onTokenChanged as events. It is detached when observing stops
 * and again on destroy.
 */
package ai.talraren.smartconnect.callpush

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module definition for the call push native surface: the FCM token
 * bridge (`getCurrentToken`), the platform capability report, ring
 * diagnostics, and token change events.
 */
internal class VscCallPushModule : Module(), VscCallPushTokenEventSink {
  override fun definition() = ModuleDefinition {
    Name("VscCallPush")
    Events("onCallPushToken")

    OnStartObserving("onCallPushToken") { VscCallPushTokenRegistry.attach(this@VscCallPushModule) }
    OnStopObserving("onCallPushToken") { VscCallPushTokenRegistry.detach(this@VscCallPushModule) }

    AsyncFunction("getCurrentToken") { promise: Promise ->
      val context = appContext.reactContext
      // A null React context and a missing Firebase configuration reject with the same code,
      // before any Firebase call is made.
      if (context == null || !VscFirebaseConfiguration.isPresent(context)) {
        promise.reject(
          "ERR_VSC_FCM_UNCONFIGURED",
          "Firebase Cloud Messaging is not configured.",
          null
        )
        return@AsyncFunction
      }

      FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
        val token = if (task.isSuccessful) task.result else null
        // A token is accepted only on success with a length of 32 to 4096, so an empty or
        // oversized token rejects; a successful task then passes a null exception.
        if (task.isSuccessful && !token.isNullOrEmpty() && token.length in 32..4096) {
          VscCallPushTokenRegistry.update(token)
          promise.resolve(token)
        } else {
          promise.reject(
            "ERR_VSC_FCM_TOKEN",
            "Firebase Cloud Messaging token is unavailable.",
            task.exception
          )
        }
      }
    }

    Function("platformCapability") {
      val context = appContext.reactContext
      mapOf(
        "configured" to (context != null && VscFirebaseConfiguration.isPresent(context)),
        "nativeHandoffReady" to VscIncomingCallNotificationRegistry.isReady(),
        "platform" to "android",
        "transport" to "fcm-data",
        // app-icon badge sync is supported (VscAppIconBadge).
        "badgeSync" to true,
        // ring diagnostics are available through takeRingDiagnostics.
        "ringDiagnostics" to true
      )
    }

    Function("takeRingDiagnostics") {
      val context = appContext.reactContext
      // Without a React context the result is an empty list, not an error.
      if (context == null) emptyList<Map<String, String>>()
      else VscCallRingDiagnostics.take(context)
    }

    // Detaching here as well means the module is detached even if observing never stopped.
    OnDestroy { VscCallPushTokenRegistry.detach(this@VscCallPushModule) }
  }

  override fun onTokenChanged(state: String, token: String?) {
    // When no token is known, the token key is left out rather than sent as null.
    sendEvent("onCallPushToken", buildMap {
      put("platform", "android")
      put("state", state)
      token?.let { put("token", it) }
    })
  }
}

package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause

/**
 * End an in-progress call from a notification action: disconnect through the
 * `CallControl` when there is one, then emit `ended` and clear the call state.
 */
internal suspend fun VscCallLifecycleModule.hangUpFromNotificationBody() {
  // Skipped when there is no CallControl, but `ended` is still emitted either way.
  callControl?.disconnect(DisconnectCause(DisconnectCause.LOCAL))
  emit("ended", mapOf("reason" to "local"))
  appContext.reactContext?.let { clearCallState(it) }
}

package ai.talraren.smartconnect.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives call notification actions and routes them to the native handlers.
 */
class VscCallNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Intents without an action are ignored.
    val action = intent.action ?: return
    // Four actions have dedicated handlers. Any other action string goes unchanged to
    // performNotificationAction.
    when (action) {
      "ai.talraren.smartconnect.calling.ANSWER" ->
        VscNativeIncomingCallHandoff.answerFromNotification(context.applicationContext)
      "ai.talraren.smartconnect.calling.FALLBACK_DECLINE" ->
        VscNativeIncomingCallHandoff.declineFallback(context.applicationContext)
      "ai.talraren.smartconnect.calling.HANG_UP" ->
        VscCallForegroundService.requestHangUp(context.applicationContext)
      "ai.talraren.smartconnect.calling.WAITING_DECLINE" ->
        VscCallWaitingNotification.press(context.applicationContext, "decline")
      else -> VscNativeIncomingCallHandoff.performNotificationAction(
        context.applicationContext,
        action,
      )
    }
  }
}

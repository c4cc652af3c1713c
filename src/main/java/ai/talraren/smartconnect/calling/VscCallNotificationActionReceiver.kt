/*
 * Routes call notification broadcasts by their intent action string to the answer,
 * fallback-decline, hang-up or call-waiting-decline handlers, and passes every other action to the
 * incoming-call handoff's generic handler, always with the application context.
 */
package ai.talraren.smartconnect.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives call notification actions and routes them to the native handlers.
 */
class VscCallNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // An intent with no action is ignored, since routing depends only on the action string.
    val action = intent.action ?: return
    when (action) {
      VscNativeIncomingCallHandoff.ACTION_ANSWER ->
        VscNativeIncomingCallHandoff.answerFromNotification(context.applicationContext)
      "ai.talraren.smartconnect.calling.FALLBACK_DECLINE" ->
        VscNativeIncomingCallHandoff.declineFallback(context.applicationContext)
      VscCallForegroundService.ACTION_HANG_UP ->
        VscCallForegroundService.requestHangUp(context.applicationContext)
      VscCallWaitingNotification.ACTION_DECLINE ->
        VscCallWaitingNotification.press(context.applicationContext, VscCallWaitingPlan.PRESS_DECLINE)
      else -> VscNativeIncomingCallHandoff.performNotificationAction(
        context.applicationContext,
        action,
      )
    }
  }
}

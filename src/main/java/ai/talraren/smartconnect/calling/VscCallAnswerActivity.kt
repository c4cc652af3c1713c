package ai.talraren.smartconnect.calling

import android.app.Activity
import android.os.Bundle

/**
 * The no-UI activity behind the ring and waiting notifications' answering buttons: they bring the
 * app forward, so they start an activity rather than a receiver. It hands the press on and finishes.
 */
class VscCallAnswerActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    when (intent?.action) {
      VscCallWaitingNotification.ACTION_SWITCH ->
        VscCallWaitingNotification.press(applicationContext, VscCallWaitingPlan.PRESS_SWITCH)
      VscCallWaitingNotification.ACTION_END_AND_ANSWER ->
        VscCallWaitingNotification.press(applicationContext, VscCallWaitingPlan.PRESS_END_AND_ANSWER)
      VscNativeIncomingCallHandoff.ACTION_FALLBACK_ANSWER ->
        VscNativeIncomingCallHandoff.answerFallback(applicationContext)
      VscNativeIncomingCallHandoff.ACTION_ANSWER ->
        VscNativeIncomingCallHandoff.answerFromNotification(applicationContext)
    }
    finish()
  }
}

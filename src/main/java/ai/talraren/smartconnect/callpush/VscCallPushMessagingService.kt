package ai.talraren.smartconnect.callpush

import ai.talraren.smartconnect.alarm.VscEmergencyRing
import ai.talraren.smartconnect.alarm.VscEmergencyRingContract
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * The app's FCM service. A new token goes to the token registry; each data message goes to the job
 * its `vsc_event` names: the emergency ring, an incoming call, a call that has ended, or the badge.
 * FCM calls it on a background thread, so a ring may block it until the ring has settled.
 */
class VscCallPushMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    // The bounds getCurrentToken applies: a token it would refuse leaves no token known.
    if (token.length in 32..4096) VscCallPushTokenRegistry.update(token) else VscCallPushTokenRegistry.invalidate()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    when (data[VscCallPushContract.KEY_EVENT]) {
      VscEmergencyRingContract.EVENT_RING, VscEmergencyRingContract.EVENT_STOP ->
        VscEmergencyRing.receive(this, data, message.notification != null)
      VscCallPushContract.EVENT_CALL -> runBlocking { ring(message) }
      VscCallPushContract.EVENT_CALL_ENDED -> runBlocking { ended(message) }
      VscCallPushContract.EVENT_BADGE -> VscCallPushContract.badge(data)?.let { VscAppIconBadge.set(this, it) }
    }
  }

  private suspend fun ring(message: RemoteMessage) {
    val envelope = VscCallPushContract.envelope(message.data)
    val trace = trace(message, envelope?.callType)
    val handoff = VscIncomingCallNotificationRegistry.handoff
    when {
      envelope == null -> {
        trace.reason = "unreadable"
        trace.outcome = VscCallRingTrace.OUTCOME_NOT_RUNG
      }
      handoff == null -> {
        trace.reason = "handoff-missing"
        trace.outcome = if (VscIncomingCallRingNotification.showNoHandoffRing(applicationContext, envelope)) {
          VscCallRingTrace.OUTCOME_FALLBACK
        } else VscCallRingTrace.OUTCOME_NOT_RUNG
      }
      else -> handoff.ring(applicationContext, envelope, trace)
    }
    VscCallRingDiagnostics.record(applicationContext, trace)
  }

  private suspend fun ended(message: RemoteMessage) {
    val (callId, callUuid) = VscCallPushContract.ended(message.data) ?: return
    val trace = trace(message, null)
    trace.outcome = VscCallRingTrace.OUTCOME_ENDED
    val handoff = VscIncomingCallNotificationRegistry.handoff
    if (handoff == null) {
      VscIncomingCallRingNotification.cancelNoHandoffRing(applicationContext)
      trace.reason = "handoff-missing"
    } else {
      handoff.ended(applicationContext, callId, callUuid, trace)
    }
    VscCallRingDiagnostics.record(applicationContext, trace)
  }

  private fun trace(message: RemoteMessage, callType: String?) = VscCallRingTrace(
    VscCallRingWords.priority(message.priority),
    VscCallRingWords.priority(message.originalPriority),
    callType,
  )
}

package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

/**
 * Only the exact ANSWER action answers; every other action string, unknown ones included, rejects
 * the call with DisconnectCause.REJECTED.
 */
internal suspend fun runNotificationAction(action: String, active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
  if (action == "ai.talraren.smartconnect.calling.ANSWER") {
    VscNativeIncomingCallHandoff.handleNativeAction(
      active = active,
      actionName = "answer",
      eventName = "answer-requested",
      extra = mapOf("requestedCallType" to VscNativeIncomingCallHandoff.callTypeName(active.callType)),
      block = answerNotificationBlock(active),
      failureBlock = answerNotificationFailure(active),
    )
    // Without this return, an answered call would also fall through and be rejected.
    return
  }
  VscNativeIncomingCallHandoff.handleNativeAction(
    active = active,
    actionName = "disconnect",
    eventName = "disconnect-requested",
    extra = mapOf("disconnectCode" to DisconnectCause.REJECTED),
    block = disconnectNotificationBlock(active),
    failureBlock = disconnectNotificationFailure(),
  )
}

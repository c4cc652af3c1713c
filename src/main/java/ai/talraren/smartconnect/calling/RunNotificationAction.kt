/*
 * Routes a notification button press for the active native call into the handoff's approval flow.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal suspend fun runNotificationAction(action: String, active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
  // Only ACTION_ANSWER takes the answer path, using the call type stored on the active call; any
  // other action string is treated as a rejection.
  if (action == VscNativeIncomingCallHandoff.ACTION_ANSWER) {
    VscNativeIncomingCallHandoff.handleNativeAction(
      active = active,
      type = "answer",
      state = "answer-requested",
      details = mapOf("requestedCallType" to VscNativeIncomingCallHandoff.callTypeName(active.callType)),
      onApproved = { answerNativeCall(active) },
      onRejected = { endActiveCallWithError(active) },
    )
    // Without this return, an answer would also send the disconnect request below.
    return
  }
  // A refused disconnect does nothing, while a refused answer ends the call with an error.
  VscNativeIncomingCallHandoff.handleNativeAction(
    active = active,
    type = "disconnect",
    state = "disconnect-requested",
    details = mapOf("disconnectCode" to DisconnectCause.REJECTED),
    onApproved = { rejectActiveCall(active) },
    onRejected = disconnectCauseFailure(),
  )
}

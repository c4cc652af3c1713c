/*
 * Builds the callback for an answer that comes through Telecom. It looks up the active call by the
 * envelope's UUID, starts the foreground service and opens the app. It then asks the handoff for
 * approval before the call is actually answered.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

import android.content.Context

internal fun telecomAnswerAction(envelope: VscIncomingCallPushEnvelope, context: Context): suspend (Int) -> Unit = { requestedType ->
  val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
  VscCallForegroundService.start(context, envelope.callId, VscNativeIncomingCallHandoff.callTypeName(requestedType), VscCallForegroundService.STARTED_FROM_TELECOM)
  VscNativeIncomingCallHandoff.openApplication(context)
  VscNativeIncomingCallHandoff.handleNativeAction(
    active = active,
    type = "answer",
    state = "answer-requested",
    details = mapOf("requestedCallType" to VscNativeIncomingCallHandoff.callTypeName(requestedType)),
    onApproved = answerRequestedBlock(active, requestedType),
    onRejected = answerRequestedFailure(active),
  )
}

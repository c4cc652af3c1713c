/*
 * Builds the callback for a disconnect that comes through Telecom. It finds the active call by
 * UUID, opens the app and sends a disconnect request that carries the cause code.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

import android.content.Context
import android.telecom.DisconnectCause

internal fun telecomDisconnectAction(envelope: VscIncomingCallPushEnvelope, context: Context): suspend (DisconnectCause) -> Unit = { cause ->
  val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
  VscNativeIncomingCallHandoff.openApplication(context)
  VscNativeIncomingCallHandoff.handleNativeAction(
    active = active,
    type = "disconnect",
    state = "disconnect-requested",
    details = mapOf("disconnectCode" to cause.code),
    onApproved = disconnectCauseBlock(active, cause),
    onRejected = disconnectCauseFailure(),
  )
}

package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

import android.content.Context
import android.telecom.DisconnectCause

/**
 * Unlike answering, no foreground service is started; only the app is opened. The cause's numeric
 * code is what is reported.
 */
internal fun telecomDisconnectAction(envelope: VscIncomingCallPushEnvelope, context: Context): suspend (DisconnectCause) -> Unit = { cause ->
  val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
  VscNativeIncomingCallHandoff.openApplication(context)
  VscNativeIncomingCallHandoff.handleNativeAction(
    active = active,
    actionName = "disconnect",
    eventName = "disconnect-requested",
    extra = mapOf("disconnectCode" to cause.code),
    block = disconnectCauseBlock(active, cause),
    failureBlock = disconnectCauseFailure(),
  )
}

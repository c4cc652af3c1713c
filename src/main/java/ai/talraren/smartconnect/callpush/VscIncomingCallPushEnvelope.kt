package ai.talraren.smartconnect.callpush

import java.util.UUID

/**
 * One incoming-call invitation as a push delivers it: the app's call id, the server's call UUID,
 * "audio" or "video", and when the invitation lapses, in epoch seconds.
 */
data class VscIncomingCallPushEnvelope(
  val callId: String,
  val callUuid: UUID,
  val callType: String,
  val expiresAtEpochSeconds: Long,
)

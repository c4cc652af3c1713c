package ai.talraren.smartconnect.callpush

import android.content.Context
import java.util.UUID

/**
 * The native incoming-call handoff that a push is handed to. The calling package registers it; until
 * then a push cannot ring through Telecom ("handoff-missing").
 */
internal object VscIncomingCallNotificationRegistry {
  interface Handoff {
    /** Rings one invitation and records in the trace how it went. */
    suspend fun ring(context: Context, envelope: VscIncomingCallPushEnvelope, trace: VscCallRingTrace)

    /** A push says the call has ended: stops its ring and records in the trace why. */
    suspend fun ended(context: Context, callId: String, callUuid: UUID, trace: VscCallRingTrace)
  }

  @Volatile
  var handoff: Handoff? = null
    private set

  fun register(candidate: Handoff) {
    handoff = candidate
  }

  fun isReady(): Boolean = handoff != null
}

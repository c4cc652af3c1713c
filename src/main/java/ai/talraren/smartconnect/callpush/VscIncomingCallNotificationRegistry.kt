package ai.talraren.smartconnect.callpush

import android.content.Context

/**
 * The native incoming-call handoff that a push is handed to. The calling package registers it; until
 * then a push cannot ring through Telecom ("handoff-missing").
 */
internal object VscIncomingCallNotificationRegistry {
  /** Rings one invitation and records in the trace how it went. */
  fun interface Handoff {
    suspend fun ring(context: Context, envelope: VscIncomingCallPushEnvelope, trace: VscCallRingTrace)
  }

  @Volatile
  var handoff: Handoff? = null
    private set

  fun register(candidate: Handoff) {
    handoff = candidate
  }

  fun isReady(): Boolean = handoff != null
}

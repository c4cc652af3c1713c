/*
 * Decides whether an incoming push envelope starts a new ring, joins the ring already in progress,
 * or is dropped. At most one envelope is active per instance. Each accepted call UUID is
 * remembered until its expiry, and finish frees the active slot.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import java.util.UUID

internal class VscIncomingCallReplayGuard {
  enum class Decision {
    ACCEPT,
    COALESCE,
    REJECT,
  }

  private val seenUntil = mutableMapOf<UUID, Long>()
  private var activeEnvelope: VscIncomingCallPushEnvelope? = null

  @Synchronized
  fun begin(
    envelope: VscIncomingCallPushEnvelope,
    nowEpochSeconds: Long,
  ): Decision {
    // Pruning first means a UUID seen earlier can be accepted again once its expiry has passed.
    seenUntil.entries.removeAll { it.value <= nowEpochSeconds }
    if (envelope.expiresAtEpochSeconds <= nowEpochSeconds) return Decision.REJECT
    val active = activeEnvelope
    if (active != null) {
      // While a ring is active, only an identical envelope coalesces. Any other envelope is
      // rejected.
      return if (
        active.callUuid == envelope.callUuid &&
          active.callId == envelope.callId &&
          active.callType == envelope.callType
      ) {
        Decision.COALESCE
      } else {
        Decision.REJECT
      }
    }
    // After finish, an unexpired UUID that was already accepted is still rejected.
    if (seenUntil.containsKey(envelope.callUuid)) return Decision.REJECT
    activeEnvelope = envelope
    seenUntil[envelope.callUuid] = envelope.expiresAtEpochSeconds
    return Decision.ACCEPT
  }

  @Synchronized
  fun finish(callUuid: UUID) {
    // A finish for a different UUID leaves the active envelope in place.
    if (activeEnvelope?.callUuid == callUuid) activeEnvelope = null
  }
}

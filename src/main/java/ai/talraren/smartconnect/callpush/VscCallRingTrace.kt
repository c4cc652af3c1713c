package ai.talraren.smartconnect.callpush

/**
 * The record of how one incoming-call wake was rung.
 */
internal class VscCallRingTrace(
    val priority: String,
    val originalPriority: String,
    val callType: String?,
) {
    /// Why the ring went as it did.
    @Volatile var reason: String = REASON_NONE

    /// Which prerequisite was missing, when one was.
    @Volatile var prerequisite: String? = null

    /// How this wake's ring was produced.
    @Volatile var outcome: String = OUTCOME_TELECOM

    /// Whether this trace is worth keeping: an already-ringing wake without a
    /// reason is not, an ended wake only after a stopped ring, and a Telecom
    /// ring without a reason only when it was not high priority.
    val noteworthy: Boolean
        get() = when {
            // For example, a Telecom ring with reason "none" and priority "normal" is kept, while
            // the same ring at "high" is dropped.
            outcome == OUTCOME_ALREADY_RINGING && reason == REASON_NONE -> false
            outcome == OUTCOME_ENDED -> reason == "stopped-ring"
            else -> outcome != OUTCOME_TELECOM ||
                reason != REASON_NONE ||
                priority != "high"
        }

    /**
     * These words are what record stores as the outcome, so renaming one changes the stored data.
     */
    companion object {
        const val REASON_NONE = "none"
        const val OUTCOME_TELECOM = "telecom"
        const val OUTCOME_FALLBACK = "fallback"
        const val OUTCOME_NOT_RUNG = "not-rung"
        const val OUTCOME_ALREADY_RINGING = "already-ringing"
        const val OUTCOME_ENDED = "ended"
    }
}

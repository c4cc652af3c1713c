package ai.talraren.smartconnect.calling

import android.media.AudioManager

/**
 * Server-commanded ringback governance: the constants and pure decisions the
 * native ringback surface uses, without any platform call. VscRingback adapts
 * them around one tone handle.
 */
internal object VscRingbackPlan {
    /** Capability name advertised when ringback is implemented. */
    const val CAPABILITY_RINGBACK = "ringback"
    /**
     * The capability list holds only the ringback capability.
     */
    val CAPABILITIES = listOf(CAPABILITY_RINGBACK)

    /** Ringing time covered by the deadline. */
    const val RING_SECONDS = 60L
    /** Slack added to [RING_SECONDS]. */
    const val MARGIN_SECONDS = 10L
    /** The hard bound the ringback safety timeout applies, regardless of caller input. */
    const val SAFETY_BOUND_MS = (RING_SECONDS + MARGIN_SECONDS) * 1000L
    /** `TONE_SUP_RINGTONE` — the supervisory ringback tone. */
    const val TONE_SUP_RINGTONE = 23
    const val TONE_VOLUME = 80
    /** Audio stream for the tone: the voice-call stream. */
    const val STREAM = AudioManager.STREAM_VOICE_CALL
    /**
     * This is the mode cellularCall treats as a cellular call in progress.
     */
    const val MODE_IN_CALL = AudioManager.MODE_IN_CALL

    // An alphanumeric first character, then 7..127 letters, digits, '.', '_', ':' or '-'.
    private val CALL_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")

    /** Shape check of a call id. */
    fun validCallId(callId: String): Boolean = CALL_ID.matches(callId)

    /**
     * Single-active-ringing-session: at most ONE call may own ringback.
     *
     * @param moduleCallId the module's current call, if any.
     * @param incoming whether that call is incoming.
     * @param connected whether that call was answered.
     * @param secondCall a different call is live or ringing.
     */
    fun mayPlay(
        callId: String,
        moduleCallId: String?,
        incoming: Boolean,
        connected: Boolean,
        secondCall: Boolean,
    ): Boolean {
        // Any other live or ringing call blocks ringback, whatever this call's state.
        if (secondCall) return false
        // If the module has no current call, nothing competes for ringback.
        if (moduleCallId == null) return true
        // The module's current call is a different one, so it keeps ownership.
        if (moduleCallId != callId) return false
        // Only an outgoing call that has not been answered may play ringback.
        return !incoming && !connected
    }

    /**
     * @param mode `AudioManager` mode.
     * @return a cellular call is in progress (mode MODE_IN_CALL).
     */
    fun cellularCall(mode: Int): Boolean = mode == AudioManager.MODE_IN_CALL
}

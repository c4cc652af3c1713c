package ai.talraren.smartconnect.calling

/**
 * The native half of server-commanded ringback: ties [VscRingbackPlan]'s
 * deadline to one platform tone handle and one scheduled stop.
 *
 * [start] makes a tone audible only after its guards pass: a positive
 * remaining deadline, no cellular call in progress, and an accepted platform
 * start. The tone is created BEFORE it is started, so a factory refusal stays
 * inaudible. A tone is withheld (with `not-allowed`) while a cellular call is
 * reported, and the watcher tears ringback down when a cellular call begins
 * mid-ring.
 *
 * Time is injected (`now`), timer scheduling is injected (`schedule`), and the
 * tone is a [Tone], so the class runs without Android.
 */
internal class VscRingback(
    private val createTone: () -> Tone?,
    private val schedule: (delayMs: Long, onStop: () -> Unit) -> Cancellable?,
    private val now: () -> Long = { 0L },
    private val inCellularCall: () -> Boolean = { false },
    private val watchCellular: (() -> Unit) -> Cancellable? = { null },
) {
    /** The platform boundary: a tone's play/stop/release. */
    interface Tone {
        /** @return whether the tone is now audible. */
        fun start(): Boolean
        fun stop()
        fun release()
    }

    /** Cancels a scheduled stop or a cellular watcher subscription. */
    fun interface Cancellable {
        fun cancel()
    }

    /** Epoch bumped per started tone and per teardown: the stop timer captures
     * it, so a superseded tone's LATE timer must not silence the one that replaced it. */
    private var generation = 0L
    private var tone: Tone? = null
    private var callId: String? = null
    private var bound: Cancellable? = null
    private var cellularWatch: Cancellable? = null
    private var deadlineCallId: String? = null
    private var deadlineAt = 0L

    @Synchronized fun playingFor(): String? = callId

    /**
     * @return outcome of [start]:
     * - `"playing"`: an audible tone now owns [callId] (idempotent re-start
     *   leaves the EXISTING tone untouched — no timer reset, no second tone).
     * - `"not-allowed"`: a guard refused (the deadline is up OR a cellular call
     *   is in progress); silence.
     * - `"refused"`: the platform factory/start threw or declined; any prior
     *   ringback is ENDED so silence matches what the contract reports.
     */
    @Synchronized fun start(callId: String): String {
        // Re-starting the call that already owns a live tone returns at once: no second tone, and
        // the stop timer is not reset.
        if (this.callId == callId && tone != null) return VscRingbackState.PLAYING
        // Every other path tears down first, so whatever follows, a refusal or guard leaves
        // silence and no stale timer.
        end()
        // The deadline is kept per call id across stops and restarts. Started at t=0, stopped,
        // then restarted at t=50000, only 20000 ms remain. Repeated starts never extend past
        // SAFETY_BOUND_MS.
        if (deadlineCallId != callId) {
            deadlineCallId = callId
            deadlineAt = now() + VscRingbackPlan.SAFETY_BOUND_MS
        }
        val remaining = deadlineAt - now()
        if (remaining <= 0L) return VscRingbackState.NOT_ALLOWED
        // No tone may even be CREATED while a cellular call is in progress.
        if (cellularNow()) return VscRingbackState.NOT_ALLOWED
        val created = try { createTone() } catch (_: RuntimeException) { null }
            ?: return VscRingbackState.REFUSED
        // A tone that was created but failed to start is released here, because it was never
        // stored for end() to clean up.
        if (!try { created.start() } catch (_: RuntimeException) { false }) {
            releaseQuietly(created)
            return VscRingbackState.REFUSED
        }
        // Assigned only AFTER the tone is audible: every teardown path sees a
        // non-null callId only when there is something to tear down.
        tone = created
        this.callId = callId
        // The timer and watcher capture this value. A later end() or start bumps it, so their
        // callbacks become no-ops.
        val mine = ++generation
        bound = schedule(remaining) { stopIfStill(mine) }
        // A throwing watcher factory means no watch; it never refuses the ring.
        cellularWatch = try { watchCellular { stopIfStill(mine) } }
            catch (_: RuntimeException) { null }
        return VscRingbackState.PLAYING
    }

    @Synchronized fun stop(callId: String): Boolean {
        if (this.callId != callId) return false
        end()
        return true
    }

    @Synchronized fun stopAny() { end() }

    @Synchronized private fun stopIfStill(mine: Long) {
        // Only ends the ringback if no newer start or teardown has happened since this callback
        // was armed.
        if (mine == generation && tone != null) end()
    }

    /** Reads the platform cellular predicate; a throwing read counts as no cellular call. */
    private fun cellularNow(): Boolean = try { inCellularCall() } catch (_: RuntimeException) { false }

    private fun end() {
        // Bumped first, so any timer or watcher callback already in flight for this tone sees a
        // stale generation.
        generation++
        listOfNotNull(bound, cellularWatch).forEach {
            try { it.cancel() } catch (_: RuntimeException) { /* best-effort cancel */ }
        }
        bound = null
        cellularWatch = null
        callId = null
        // The field is cleared before stop and release, so a failure in either still leaves no
        // tone recorded.
        tone?.let {
            tone = null
            try { it.stop() } catch (_: RuntimeException) { /* best-effort stop */ }
            releaseQuietly(it)
        }
    }

    private fun releaseQuietly(playing: Tone) {
        try { playing.release() } catch (_: RuntimeException) { /* best-effort release */ }
    }
}

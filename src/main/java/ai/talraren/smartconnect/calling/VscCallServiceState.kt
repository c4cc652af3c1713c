package ai.talraren.smartconnect.calling

/**
 * Whether the foreground service is delivering what the call is promised, as the JS side last
 * heard.
 *
 * One lock guards every transition. Waiters are taken *inside* the section and run outside it, so
 * no listener runs while the lock is held.
 */
object VscCallServiceState {
    /**
     * Every field below is read and written only inside this lock.
     */
    private val lock = Any()

    private var callId: String? = null
    private var refusal: String? = null
    private var startedFrom: String? = null
    private var state = "not-running"
    private var types: List<String> = emptyList()
    private val waiters = mutableListOf<() -> Unit>()

    fun starting(callId: String?, startedFrom: String) =
        update {
            // A repeated start does not downgrade a service that is already running.
            if (state != "running") state = "starting"
            this.callId = callId
            this.startedFrom = startedFrom
            refusal = null
        }

    fun running(callId: String?, types: List<String>, startedFrom: String) =
        update {
            state = "running"
            this.callId = callId
            this.types = types
            this.startedFrom = startedFrom
            refusal = null
        }

    fun refused(callId: String?, startedFrom: String, reason: String) =
        update {
            // Only the first 64 characters of the reason are kept.
            refusal = reason.take(64)
            // A refusal is recorded, but it does not displace a service that is already running.
            if (state != "running") {
                state = "refused"
                this.callId = callId
                this.startedFrom = startedFrom
                types = emptyList()
            }
        }

    fun stopped() =
        update {
            // A refusal stays recorded through a stop; only running or starting become
            // not-running.
            if (state == "running" || state == "starting") state = "not-running"
            types = emptyList()
        }

    /** Whether the service is running or starting. */
    val isActive: Boolean
        get() = synchronized(lock) { state == "running" || state == "starting" }

    /**
     * Whether this callId is the one the service is working on. Unknown on either side counts as a
     * match.
     */
    fun belongsTo(callId: String?) =
        synchronized(lock) {
            val owner = this.callId
            // A null on either side matches, so a service with no callId belongs to every call.
            owner == null || callId == null || owner == callId
        }

    /** Whether the service is running with the microphone among its types. */
    fun microphoneRunning() =
        synchronized(lock) { state == "running" && types.contains("microphone") }

    /**
     * Runs the listener at once unless the state is starting; otherwise it waits for the next
     * update that leaves starting.
     */
    fun whenSettled(listener: () -> Unit) {
        val runNow = synchronized(lock) {
            if (state != "starting") {
                true
            } else {
                waiters.add(listener)
                false
            }
        }
        if (runNow) listener()
    }

    fun snapshot() =
        synchronized(lock) {
            mapOf(
                "callId" to callId,
                "refusal" to refusal,
                "startedFrom" to startedFrom,
                "state" to state,
                "types" to types,
            )
        }

    private fun update(change: () -> Unit) {
        val toRun = synchronized(lock) {
            change()
            // While still starting, queued waiters stay queued; any other resulting state releases
            // all of them.
            if (state == "starting") return@synchronized emptyList()
            // Copy then clear inside the lock, so a listener that calls whenSettled again runs at
            // once instead of being queued twice.
            waiters.toList().also { waiters.clear() }
        }
        for (listener in toRun) listener()
    }
}

package ai.talraren.smartconnect.calling

/**
 * Holds the Wi-Fi locks for the modes [VscCallWifiLockPlan] picks and reports every state change.
 * The lock objects are created through [create].
 */
internal class VscCallWifiLock(
    sdkInt: Int,
    private val create: (Int) -> Handle?,
    private val report: (String) -> Unit = VscCallWifiLockState::set,
) {
    /** One held lock, released through whichever API level created it. */
    interface Handle {
        fun isHeld(): Boolean

        fun acquire()

        fun release()
    }

    /** The lock modes for this API level, all created before any is acquired. */
    val modes: List<Int> = VscCallWifiLockPlan.modes(sdkInt)

    private var handles: List<Handle> = emptyList()
    private var state: String = VscCallWifiLockState.NOT_HELD

    /** Hold the lock, creating it on first use. */
    @Synchronized
    fun onForeground(): String {
        // If the system dropped any handle, the fast path fails and the missing locks are acquired
        // again.
        if (state == VscCallWifiLockState.HELD && handles.isNotEmpty() && handles.all { it.isHeld() }) {
            return state
        }
        // Create every mode's lock before acquiring any.
        val available =
            if (handles.size == modes.size) {
                handles
            } else {
                try {
                    // A null for any mode reports unsupported and leaves the previous handles in
                    // place.
                    modes.map { create(it) ?: return publish(VscCallWifiLockState.UNSUPPORTED) }
                } catch (e: RuntimeException) {
                    return publish(VscCallWifiLockState.FAILED)
                }
            }
        handles = available
        return try {
            available.forEach { if (!it.isHeld()) it.acquire() }
            publish(VscCallWifiLockState.HELD)
        } catch (e: RuntimeException) {
            // A refusal part-way through releases every handle before reporting the failure.
            giveBack()
            publish(VscCallWifiLockState.FAILED)
        }
    }

    /** Release the lock and report it as not held. */
    @Synchronized
    fun onNotWanted(): String {
        giveBack()
        return publish(VscCallWifiLockState.NOT_HELD)
    }

    @Synchronized
    fun onStartRefused() = release()

    @Synchronized
    fun onStop() = release()

    @Synchronized
    fun onDestroy() = release()

    private fun release() {
        giveBack()
        // Unsupported and failed stay reported after a stop; only a held lock reports not-held.
        if (state != VscCallWifiLockState.HELD) return
        publish(VscCallWifiLockState.NOT_HELD)
    }

    private fun giveBack() {
        val toRelease = handles
        // Clearing the list before releasing means a later onForeground creates new handles.
        handles = emptyList()
        toRelease.forEach { handle ->
            try {
                // A release that throws is ignored so the remaining handles still get released.
                if (handle.isHeld()) handle.release()
            } catch (e: RuntimeException) {
            }
        }
    }

    private fun publish(value: String): String {
        state = value
        report(value)
        return value
    }
}

package ai.talraren.smartconnect.calling

/**
 * The Wi-Fi lock's last reported state.
 */
object VscCallWifiLockState {
    const val HELD = "held"
    const val NOT_HELD = "not-held"
    const val UNSUPPORTED = "unsupported"
    const val FAILED = "failed"

    /** The most recent state native code applied, process-wide. */
    @Volatile
    private var state: String = NOT_HELD

    fun current(): String = state

    fun set(value: String) {
        // The last writer wins, and the value is visible to readers on any thread.
        state = value
    }
}

package ai.talraren.smartconnect.calling

/**
 * Keeping the Wi-Fi radio at a latency that does not wreck a call.
 *
 * "Held" says the system agreed; "unsupported" says the platform has no such mode; "failed" says it
 * refused one that should have existed.
 */
internal object VscCallWifiLockPlan {
    private const val SDK_Q = 29
    private const val SDK_U = 34

    const val WIFI_MODE_FULL_LOW_LATENCY = 4
    const val WIFI_MODE_FULL_HIGH_PERF = 3

    /** The lock modes to hold, low latency first where the API level has it. */
    fun modes(sdkInt: Int): List<Int> =
        when {
            // Example: sdkInt 30 gives [4, 3], sdkInt 28 gives [3], and sdkInt 34 gives [4].
            sdkInt < SDK_Q -> listOf(WIFI_MODE_FULL_HIGH_PERF)
            sdkInt < SDK_U -> listOf(WIFI_MODE_FULL_LOW_LATENCY, WIFI_MODE_FULL_HIGH_PERF)
            else -> listOf(WIFI_MODE_FULL_LOW_LATENCY)
        }

    const val CAPABILITY_WIFI_LOW_LATENCY = "wifiLowLatency"

    val CAPABILITIES: List<String> = listOf(CAPABILITY_WIFI_LOW_LATENCY)

    /** Absent means wanted. */
    fun wanted(wifiLowLatency: Boolean?): Boolean = wifiLowLatency ?: true

    /** Whether the reported state disagrees with what is wanted. */
    fun needsRestart(wanted: Boolean, state: String): Boolean =
        state == if (wanted) VscCallWifiLockState.NOT_HELD else VscCallWifiLockState.HELD
}

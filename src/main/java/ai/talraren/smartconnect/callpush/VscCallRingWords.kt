package ai.talraren.smartconnect.callpush

/**
 * The closed vocabularies behind the ring trace: dynamic OS values are mapped
 * to fixed words here, and the trace bounds are enforced in one place. The
 * Android-bound capture lives in [VscCallRingDiagnostics].
 */
internal object VscCallRingWords {
    /**
     * A reason missing from this set is stored as "none", so a new reason must be added here too.
     */
    val reasons: Set<String> = setOf(
        "none",
        "handoff-missing",
        "unreadable",
        "replay",
        "expired",
        "busy",
        "prerequisite",
        "telecom-slow",
        "telecom-timeout",
        "telecom-failed",
        "notifications-blocked",
        "notify-refused",
        "stopped-ring",
        "nothing-ringing",
        "answered-here",
    )

    /**
     * A prerequisite missing from this set is stored as null.
     */
    val prerequisites: Set<String> = setOf(
        "android-version",
        "manage-own-calls",
        "post-notifications",
        "notifications-off",
        "launch-intent",
        "channel-off",
    )

    /**
     * Any other value, including 0, becomes "unknown".
     */
    fun priority(value: Int): String =
        when (value) {
            1 -> "high"
            2 -> "normal"
            else -> "unknown"
        }

    /**
     * A null bucket, from an old platform or a failed lookup, becomes "unknown".
     */
    fun standbyBucket(value: Int?): String =
        when (value) {
            5 -> "exempt"
            10 -> "active"
            20 -> "working-set"
            30 -> "frequent"
            40 -> "rare"
            45 -> "restricted"
            50 -> "never"
            else -> "unknown"
        }

    fun interruptionFilter(value: Int?): String =
        when (value) {
            1 -> "all"
            2 -> "priority"
            4 -> "alarms"
            3 -> "none"
            else -> "unknown"
        }

    fun ringerMode(value: Int?): String =
        when (value) {
            0 -> "silent"
            1 -> "vibrate"
            2 -> "normal"
            else -> "unknown"
        }

    /// Importance values outside the platform's 0..5 range are dropped rather
    /// than forwarded.
    fun channelImportance(value: Int?): Int? = value?.takeIf { it in 0..5 }

    /// Keep only ASCII letters, digits and a few punctuation characters, trimmed
    /// and bounded to 40 characters; an empty result becomes null.
    fun model(value: String?): String? {
        // For example, "SM-A515F/DS" becomes "SM-A515FDS", since "/" is not kept.
        val cleaned = (value ?: "").filter {
            it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in " ._()+-"
        }.trim().take(40)
        // A name made only of other characters, or a null one, gives null.
        return cleaned.ifEmpty { null }
    }

    /// Append and keep only the newest [max] entries (at least one).
    fun <T> appendBounded(entries: List<T>, entry: T, max: Int): List<T> =
        (entries + entry).takeLast(max.coerceAtLeast(1))
}

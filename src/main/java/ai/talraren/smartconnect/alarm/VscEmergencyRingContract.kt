package ai.talraren.smartconnect.alarm

/**
 * The wire contract of an emergency ring, as a push's `data` map carries it.
 *
 * The title and body are the sender's own text and are shown as sent.
 * Missing or unreadable text falls back to fixed wording, so a ring is
 * never dropped for its words alone. This file checks only *form*.
 */
object VscEmergencyRingContract {

    /** Keys of the push's `data` map. */
    const val KEY_SCHEMA = "vsc_schema"
    const val KEY_EVENT = "vsc_event"
    const val KEY_NOTIFICATION = "vsc_notification"
    const val KEY_SOS_ID = "vsc_sos_id"
    const val KEY_HOUSEHOLD_ID = "vsc_household_id"
    const val KEY_TITLE = "vsc_title"
    const val KEY_BODY = "vsc_body"
    const val KEY_ROUTE = "vsc_route"
    const val KEY_RING_SECONDS = "vsc_ring_seconds"

    const val SCHEMA = "1"

    /** The event name that rings. */
    const val EVENT_RING = "help_ring"

    /** The event name that stops an already-ringing emergency. */
    const val EVENT_STOP = "help_ring_stop"

    /** Upper bound on the UTF-8 size of all keys and values together. */
    const val MAX_PAYLOAD_BYTES = 4096

    const val MAX_TITLE_LENGTH = 200
    const val MAX_BODY_LENGTH = 500

    /**
     * Only lowercase hex is accepted, so an uppercase id rejects the message.
     */
    val ENTRY_ID = Regex("^vsc_notification_[0-9a-f]{32}$")
    val ROUTE = Regex("^[0-9a-f]{32}$")
    val SOS_ID = Regex("^vsc_sos_[a-f0-9]{32}$")
    /**
     * The suffix may be 6 to 128 characters and, unlike the other ids, may contain uppercase
     * letters, underscores and hyphens.
     */
    val HOUSEHOLD_ID = Regex("^vsc_household_[A-Za-z0-9_-]{6,128}$")

    /**
     * Any ring length outside these bounds is treated as absent rather
     * than clamped.
     */
    const val MIN_RING_SECONDS = 10
    const val MAX_RING_SECONDS = 1_800
    /**
     * The pattern allows only 2 to 4 digits with no sign or leading zero, so "5" and "0030" are
     * dropped. "9999" still passes here and is cut by the range check below.
     */
    private val RING_SECONDS = Regex("^[1-9][0-9]{1,3}$")

    /** What arrived, already understood and already safe to use. */
    sealed class Message {
        abstract val notificationId: String
    }

    /** Start ringing, or keep ringing if this notification already is. */
    data class Ring(
        override val notificationId: String,
        val route: String?,
        val title: String,
        val body: String,
        /** How long we may keep ringing, or null when none was given. */
        val ringSeconds: Int?,
        val sosId: String? = null,
        val householdId: String? = null,
    ) : Message()

    /** Stop an emergency that is ringing. */
    data class Stop(override val notificationId: String) : Message()

    /**
     * Parse and validate. Every failure returns null; anything returned
     * has a valid `notificationId`, and a ring always has a title and body.
     */
    fun parse(data: Map<String, String>): Message? {
        // The size ceiling runs first, before any field is inspected.
        val byteSize = data.entries.sumOf {
            // This counts UTF-8 bytes, not characters. "é" adds 2 bytes, so text with many
            // non-ASCII characters reaches the ceiling sooner than its length suggests.
            it.key.toByteArray(Charsets.UTF_8).size + it.value.toByteArray(Charsets.UTF_8).size
        }
        if (byteSize > MAX_PAYLOAD_BYTES) return null

        /**
         * Only the exact string "1" is accepted. A missing or different schema rejects the whole
         * message.
         */
        if (data[KEY_SCHEMA] != SCHEMA) return null

        val notificationId = data[KEY_NOTIFICATION]?.takeIf { ENTRY_ID.matches(it) }
            ?: return null

        return when (data[KEY_EVENT]) {
            EVENT_STOP -> Stop(notificationId)
            EVENT_RING -> parseRing(data, notificationId)
            else -> null
        }
    }

    private fun parseRing(data: Map<String, String>, notificationId: String): Ring {
        // Missing or unreadable text is replaced with fixed wording
        // rather than refusing the ring.
        val title = data[KEY_TITLE]?.takeIf { readableText(it, MAX_TITLE_LENGTH) }
            ?: VscEmergencyWords.FALLBACK_TITLE
        val body = data[KEY_BODY]?.takeIf { readableText(it, MAX_BODY_LENGTH) }
            ?: VscEmergencyWords.FALLBACK_BODY

        // Each invalid optional field is discarded rather than the message.
        val route = data[KEY_ROUTE]?.takeIf { ROUTE.matches(it) }
        val ringSeconds = data[KEY_RING_SECONDS]
            ?.takeIf { RING_SECONDS.matches(it) }
            ?.toIntOrNull()
            ?.takeIf { it in MIN_RING_SECONDS..MAX_RING_SECONDS }

        val sosId = data[KEY_SOS_ID]?.takeIf { SOS_ID.matches(it) }
        val householdId = data[KEY_HOUSEHOLD_ID]?.takeIf { HOUSEHOLD_ID.matches(it) }

        return Ring(
            notificationId = notificationId,
            route = route,
            title = title,
            body = body,
            ringSeconds = ringSeconds,
            sosId = sosId,
            householdId = householdId,
        )
    }

    /**
     * Whether text from the sender may be shown: not blank, within
     * [maxLength], and free of control characters other than newlines.
     * Such text is rejected rather than stripped.
     */
    private fun readableText(value: String, maxLength: Int): Boolean {
        // `length` counts UTF-16 units, so a character outside the BMP uses 2 of the limit.
        if (value.isBlank() || value.length > maxLength) return false
        // Tab and carriage return are control characters. Text with "\r\n" or a tab is refused
        // whole and the fixed wording is shown instead.
        return value.none { character ->
            Character.isISOControl(character) && character != '\n'
        }
    }
}

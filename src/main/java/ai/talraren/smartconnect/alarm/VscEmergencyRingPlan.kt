package ai.talraren.smartconnect.alarm

/**
 * Pure decision rules for the SOS emergency alarm — no Android types, no timers, so every rule is
 * a plain unit test: what to ring, when it stops, how long a dismissal or an acknowledgement stays
 * remembered, whether the device can be allowed to ring at all.
 */
object VscEmergencyRingPlan {

    /** Notification importance; mirrored from android.app.NotificationManager so the policy stays pure. */
    const val IMPORTANCE_NONE = 0

    /**
     * The dismissal memory: how long a notification id stays remembered so the same alarm does not
     * ring again if it re-appears. Bounded at a day.
     */
    const val DEFAULT_REMEMBER_SECONDS = 10 * 60
    const val MIN_REMEMBER_SECONDS = 60
    const val MAX_REMEMBER_SECONDS = 24 * 60 * 60

    /** The ring: how long one alarm sounds when nobody acts, and its test-fire variant. */
    const val DEFAULT_RING_SECONDS = 180
    const val MAX_TEST_RING_SECONDS = 60
    const val MIN_TEST_RING_SECONDS = 3

    /** Oldest remembered ids are evicted beyond this many. */
    const val MAX_REMEMBERED = 50

    /** Upper bound of the minimum alarm volume setting, in percent. */
    const val MAX_ALARM_VOLUME_PERCENT = 100

    /** How many acknowledgements may be waiting at once; the oldest are dropped past it. */
    const val MAX_PENDING_ACKNOWLEDGEMENTS = 20

    /** Notification id of a test ring. */
    const val TEST_NOTIFICATION_ID = "vsc-emergency-test"

    /** User-facing knobs, with the editable ranges enforced by [config]. */
    data class Config(
        val ringSeconds: Int,
        val rememberSeconds: Int,
        /** 0, the default, leaves the alarm volume untouched. */
        val minimumAlarmVolumePercent: Int = 0
    )

    val DEFAULT_CONFIG = Config(DEFAULT_RING_SECONDS, DEFAULT_REMEMBER_SECONDS)

    fun config(ringSeconds: Int, rememberSeconds: Int, minimumAlarmVolumePercent: Int = 0): Config? = when {
        ringSeconds !in VscEmergencyRingContract.MIN_RING_SECONDS..VscEmergencyRingContract.MAX_RING_SECONDS -> null
        rememberSeconds !in MIN_REMEMBER_SECONDS..MAX_REMEMBER_SECONDS -> null
        // 0 is a legitimate saved position ("none"), not a sentinel.
        minimumAlarmVolumePercent !in 0..MAX_ALARM_VOLUME_PERCENT -> null
        else -> Config(ringSeconds, rememberSeconds, minimumAlarmVolumePercent)
    }

    /** How the alarm is presented, decided from permission + channel state. */
    enum class Route {
        /** The service channel is on. */
        SERVICE,

        /** Only the fallback channel is on. */
        FALLBACK,

        /** Notifications are off or no channel is on. */
        BLOCKED
    }

    fun route(
        notificationsEnabled: Boolean,
        postPermission: Boolean,
        serviceChannelImportance: Int?,
        fallbackChannelImportance: Int?
    ): Route = when {
        !notificationsEnabled || !postPermission -> Route.BLOCKED
        channelOn(serviceChannelImportance) -> Route.SERVICE
        channelOn(fallbackChannelImportance) -> Route.FALLBACK
        else -> Route.BLOCKED
    }

    /** A channel counts as on only when its importance is known and above [IMPORTANCE_NONE]. */
    fun channelOn(importance: Int?): Boolean = importance != null && importance > IMPORTANCE_NONE

    /**
     * The alarm volume the ring must play at, or null when the current one already suffices or no
     * minimum is set.
     */
    fun alarmVolumeFloor(current: Int, max: Int, minimumPercent: Int): Int? {
        if (minimumPercent <= 0 || max <= 0) return null
        val floor = ((max.toLong() * minOf(minimumPercent, MAX_ALARM_VOLUME_PERCENT) + 99) / 100).toInt()
        return floor.takeIf { current < it }
    }

    /**
     * The volume to hand back when the ring ends, or null when it must not be touched: only while
     * the volume still sits exactly where we raised it to is the original restored.
     */
    fun alarmVolumeRestore(raisedFrom: Int?, raisedTo: Int?, currentNow: Int): Int? =
        if (raisedFrom != null && raisedTo != null && currentNow == raisedTo) raisedFrom else null

    /**
     * The persisted half of the same rule, for a raised volume whose ring end was never seen. The
     * record is only acted on and cleared when no raise is running on this device.
     */
    data class SavedVolume(val original: Int, val raisedTo: Int)
    data class VolumeRecovery(val setTo: Int?, val clear: Boolean)

    fun volumeRecovery(saved: SavedVolume?, raiseRunningHere: Boolean, currentNow: Int): VolumeRecovery =
        if (saved == null || raiseRunningHere) {
            VolumeRecovery(null, false)
        } else {
            VolumeRecovery(alarmVolumeRestore(saved.original, saved.raisedTo, currentNow), true)
        }

    /** Seconds to ring for: the pushed value when present, else the configured one, clamped. */
    fun ringSeconds(pushSeconds: Int?, configuredSeconds: Int): Int =
        (pushSeconds ?: configuredSeconds).coerceIn(VscEmergencyRingContract.MIN_RING_SECONDS, VscEmergencyRingContract.MAX_RING_SECONDS)

    /** One alarm as it sounds on this device. */
    data class Ringing(
        val notificationId: String,
        val route: String?,
        val title: String,
        val body: String,
        val endsAtEpochMs: Long,
        val sosId: String? = null,
        val householdId: String? = null
    ) {
        val isTest: Boolean
            get() = notificationId == TEST_NOTIFICATION_ID
    }

    /** Expiry is exact: a ring whose time is up cannot be "still ringing". */
    fun stillRinging(ringing: Ringing?, nowEpochMs: Long): Ringing? =
        ringing?.takeIf { it.endsAtEpochMs > nowEpochMs }

    /**
     * The outcome of one push message. `replaces` is meaningful only for a [Decision.Ring]: it names
     * the alarm the new ring takes over from.
     */
    sealed class Decision {
        data class Ring(val ringing: Ringing, val replaces: String? = null) : Decision()
        data class Refresh(val ringing: Ringing) : Decision()
        data class Stop(val notificationId: String, val wasRinging: Boolean) : Decision()
        data class Ignore(val reason: String) : Decision()

        /** An alarm already open here arrived while another one sounds: the current ring continues. */
        data class Hold(val notificationId: String) : Decision()
    }

    fun decide(
        message: VscEmergencyRingContract.Message,
        ringing: Ringing?,
        remembered: Map<String, Long>,
        config: Config,
        nowEpochMs: Long,
        open: Map<String, Long> = emptyMap()
    ): Decision {
        val live = stillRinging(ringing, nowEpochMs)
        return when (message) {
            is VscEmergencyRingContract.Stop -> Decision.Stop(
                notificationId = message.notificationId,
                wasRinging = live != null && live.notificationId == message.notificationId
            )
            is VscEmergencyRingContract.Ring ->
                decideRing(message, live, remembered, config, nowEpochMs, open)
        }
    }

    private fun decideRing(
        message: VscEmergencyRingContract.Ring,
        ringing: Ringing?,
        remembered: Map<String, Long>,
        config: Config,
        nowEpochMs: Long,
        open: Map<String, Long>
    ): Decision {
        if (isRemembered(remembered, message.notificationId, nowEpochMs)) {
            return Decision.Ignore("remembered")
        }
        if (ringing != null && ringing.notificationId == message.notificationId) {
            // Re-delivery of the alarm already ringing: refresh metadata, do not restart the clock.
            return Decision.Refresh(
                ringing.copy(
                    route = message.route ?: ringing.route,
                    title = message.title,
                    body = message.body,
                    sosId = message.sosId ?: ringing.sosId,
                    householdId = message.householdId ?: ringing.householdId
                )
            )
        }
        // While another alarm sounds, one that is already open here does not take over the ring.
        if (ringing != null && isRemembered(open, message.notificationId, nowEpochMs)) {
            return Decision.Hold(message.notificationId)
        }
        return Decision.Ring(
            Ringing(
                notificationId = message.notificationId,
                route = message.route,
                title = message.title,
                body = message.body,
                endsAtEpochMs = endsAt(nowEpochMs, ringSeconds(message.ringSeconds, config.ringSeconds)),
                sosId = message.sosId,
                householdId = message.householdId
            ),
            replaces = ringing?.notificationId
        )
    }

    /** Open alarms on this device other than the one sounding. */
    fun otherOpenCount(open: Map<String, Long>, currentId: String?, nowEpochMs: Long): Int =
        prune(open, nowEpochMs).keys.count { it != currentId }

    /**
     * The id still sounding after the service processed a decision. A stop clears it only when it
     * stops the alarm that is sounding.
     */
    fun soundingAfter(sounding: String?, decision: Decision): String? = when (decision) {
        is Decision.Ring -> decision.ringing.notificationId
        is Decision.Refresh -> decision.ringing.notificationId
        is Decision.Hold, is Decision.Ignore -> sounding
        is Decision.Stop -> sounding.takeIf { decision.notificationId != it }
    }

    /** Maps a notification id onto the Android notification int id range reserved for rings. */
    fun notificationIdFor(notificationId: String): Int =
        RING_NOTIFICATION_ID_BASE +
            Math.floorMod(notificationId.hashCode(), RING_NOTIFICATION_ID_SPAN)

    const val RING_NOTIFICATION_ID_BASE = 24_100_000
    const val RING_NOTIFICATION_ID_SPAN = 1_000_000

    /** A test fire, bounded to the test ring range. */
    fun testRing(
        seconds: Int,
        title: String,
        body: String,
        nowEpochMs: Long
    ): Ringing? = if (seconds !in MIN_TEST_RING_SECONDS..MAX_TEST_RING_SECONDS) {
        null
    } else {
        Ringing(
            notificationId = TEST_NOTIFICATION_ID,
            route = null,
            title = title,
            body = body,
            endsAtEpochMs = endsAt(nowEpochMs, seconds)
        )
    }

    // --- dismissal memory ---

    /** Why a ring ended, with its wire name and whether the alarm is remembered afterwards. */
    enum class StopReason(val wire: String, val remembered: Boolean) {
        ACKNOWLEDGED("acknowledged", true),
        CLOSED("closed", true),
        OPENED("opened", false),
        TIMED_OUT("timed-out", false),
        DISMISSED("dismissed", false),
        REPLACED("replaced", false);

        companion object {
            fun fromWire(value: String?): StopReason? = entries.firstOrNull { it.wire == value }
        }
    }

    fun isRemembered(remembered: Map<String, Long>, notificationId: String, nowEpochMs: Long): Boolean =
        (remembered[notificationId] ?: 0L) > nowEpochMs

    /** Same id again refreshes its expiry (one entry per alarm). Oldest beyond [MAX_REMEMBERED] leave first. */
    fun remember(
        remembered: Map<String, Long>,
        notificationId: String,
        nowEpochMs: Long,
        rememberSeconds: Int
    ): Map<String, Long> {
        val kept = prune(remembered, nowEpochMs).toMutableMap()
        kept.remove(notificationId)
        val expiresAt = nowEpochMs + rememberSeconds * 1_000L
        return (kept.entries
            .sortedBy { it.value }
            .map { it.toPair() }
            .takeLast(MAX_REMEMBERED - 1) + (notificationId to expiresAt))
            .toMap()
    }

    fun encodeRemembered(remembered: Map<String, Long>): String =
        remembered.entries.joinToString(",") { (notificationId, until) -> "$notificationId=$until" }

    /** Entries that are malformed or already expired do not survive decoding. */
    fun decodeRemembered(value: String?, nowEpochMs: Long): Map<String, Long> = value.orEmpty()
        .split(',')
        .mapNotNull { entry ->
            val parts = entry.split('=')
            val until = parts.getOrNull(1)?.toLongOrNull()
            if (parts.size == 2 && VscEmergencyRingContract.ENTRY_ID.matches(parts[0]) &&
                until != null && until > nowEpochMs
            ) {
                parts[0] to until
            } else {
                null
            }
        }
        .toMap()

    fun prune(remembered: Map<String, Long>, nowEpochMs: Long): Map<String, Long> =
        remembered.filterValues { it > nowEpochMs }

    fun endsAt(nowEpochMs: Long, ringSeconds: Int): Long = nowEpochMs + ringSeconds * 1_000L

    // --- durable acknowledgements ---

    /**
     * One acknowledgement the server has not yet confirmed. Its operation id is kept unchanged
     * for every retry.
     */
    data class Acknowledgement(
        val notificationId: String,
        val acknowledgedAtEpochMs: Long,
        val operationId: String,
        val sosId: String?,
        val householdId: String?
    )

    /**
     * Queue one acknowledgement. Invalid ids are ignored, a notification id already waiting keeps
     * its original operation id, and the queue is bounded by evicting the oldest.
     */
    fun addAcknowledgement(
        pending: List<Acknowledgement>,
        notificationId: String,
        atEpochMs: Long,
        operationId: String,
        sosId: String?,
        householdId: String?
    ): List<Acknowledgement> {
        if (!VscEmergencyRingContract.ENTRY_ID.matches(notificationId) ||
            !OPERATION_ID.matches(operationId)
        ) return pending
        if (pending.any { it.notificationId == notificationId }) return pending
        val keptSosId = sosId?.takeIf(VscEmergencyRingContract.SOS_ID::matches)
        val keptHouseholdId = householdId?.takeIf(VscEmergencyRingContract.HOUSEHOLD_ID::matches)
        return (pending + Acknowledgement(
            notificationId = notificationId,
            acknowledgedAtEpochMs = atEpochMs,
            operationId = operationId,
            sosId = keptSosId,
            householdId = keptHouseholdId
        )).takeLast(MAX_PENDING_ACKNOWLEDGEMENTS)
    }

    /** Remove exactly the confirmed item by notification id. */
    fun confirmAcknowledgement(
        pending: List<Acknowledgement>,
        notificationId: String
    ): List<Acknowledgement> = pending.filterNot { it.notificationId == notificationId }

    /**
     * An id that no longer matches its contract pattern does not survive decoding, so a tampered
     * store degrades to "nothing pending" instead of retrying with garbage.
     */
    fun encodeAcknowledgements(pending: List<Acknowledgement>): String = pending.joinToString(",") { ack ->
        listOf(
            ack.notificationId,
            ack.acknowledgedAtEpochMs.toString(),
            ack.operationId,
            ack.sosId.orEmpty(),
            ack.householdId.orEmpty()
        ).joinToString("|")
    }

    fun decodeAcknowledgements(value: String?): List<Acknowledgement> = value.orEmpty()
        .split(',')
        .mapNotNull { entry ->
            val parts = entry.split('|')
            val notificationId = parts.getOrNull(0)
            val acknowledgedAt = parts.getOrNull(1)?.toLongOrNull()
            val operationId = parts.getOrNull(2)
            if (parts.size != 5 || notificationId == null || acknowledgedAt == null ||
                acknowledgedAt <= 0L || operationId == null ||
                !VscEmergencyRingContract.ENTRY_ID.matches(notificationId) ||
                !OPERATION_ID.matches(operationId)
            ) {
                null
            } else {
                Acknowledgement(
                    notificationId = notificationId,
                    acknowledgedAtEpochMs = acknowledgedAt,
                    operationId = operationId,
                    sosId = parts[3].takeIf(VscEmergencyRingContract.SOS_ID::matches),
                    householdId = parts[4].takeIf(VscEmergencyRingContract.HOUSEHOLD_ID::matches)
                )
            }
        }
        .distinctBy { it.notificationId }
        .takeLast(MAX_PENDING_ACKNOWLEDGEMENTS)

    /**
     * The opened notification id while it is valid and still within the remember window, else null.
     */
    fun openStillWanted(
        notificationId: String?,
        openedAtEpochMs: Long,
        nowEpochMs: Long,
        rememberSeconds: Int
    ): String? {
        if (notificationId == null || !VscEmergencyRingContract.ENTRY_ID.matches(notificationId)) return null
        // An opening time in the future or older than the remember window is not honoured.
        if (openedAtEpochMs > nowEpochMs ||
            nowEpochMs - openedAtEpochMs >= rememberSeconds * 1_000L
        ) return null
        return notificationId
    }

    /** Shape an acknowledgement's operation id must have. */
    val OPERATION_ID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
}

package ai.talraren.smartconnect.calling

/**
 * Pure planning for the v-call incoming ring: whether the Telecom route or the
 * full-screen notification fallback runs, how a settled Telecom ring affects
 * the fallback, and whether a recorded press is still wanted.
 *
 * No Android types, no I/O: callers gather the platform facts
 * ([Prerequisites]) and act on the results, so every decision here can be
 * tested on a plain JVM.
 */
object VscIncomingRingPlan {
    /** Threshold, in milliseconds, used when deciding on the fallback ring. */
    const val FALLBACK_AFTER_MS: Long = 2500L

    /** Telecom take-up budget, in milliseconds, for the fallback ring. */
    const val FALLBACK_TAKE_UP_MS: Long = 60 * 1000L

    /** Environment preconditions, already read from the platform. */
    data class Prerequisites(
        val sdk: Int,
        val manageOwnCalls: Boolean,
        val postNotifications: Boolean,
        val notificationsEnabled: Boolean,
        val launchIntent: Boolean,
        /** null = the app's channel is absent; treated as enabled. */
        val channelImportance: Int?,
    )

    /** Null = the Telecom route is usable; otherwise the failing precondition. */
    fun missingForTelecom(p: Prerequisites): String? = when {
        /**
         * The Telecom checks end with every notification check, so any Prerequisites that pass
         * here also pass missingForNotification. The first failing check in this order is the one
         * reported.
         */
        p.sdk < 26 -> "android-version"
        !p.manageOwnCalls -> "manage-own-calls"
        else -> missingForNotification(p)
    }

    /** The notification-route preconditions alone; null when all of them hold. */
    fun missingForNotification(p: Prerequisites): String? = when {
        !p.postNotifications -> "post-notifications"
        !p.notificationsEnabled -> "notifications-off"
        !p.launchIntent -> "launch-intent"
        // 0 = NotificationManager.IMPORTANCE_NONE: the channel is switched off.
        p.channelImportance == 0 -> "channel-off"
        else -> null
    }

    /** Which route, if any, this ring should run. */
    fun start(p: Prerequisites): Start = when {
        // Telecom wins whenever it is usable. FALLBACK is chosen only when Telecom fails its own
        // checks, and NONE only when the notification checks fail too.
        missingForTelecom(p) == null -> Start.TELECOM
        missingForNotification(p) == null -> Start.FALLBACK
        else -> Start.NONE
    }

    /** How the Telecom ring settled. */
    enum class Settled { TELECOM, TELECOM_FAILED, TIMED_OUT }

    /** The fallback stays unless Telecom settled successfully. */
    fun keepFallback(settled: Settled): Boolean = settled != Settled.TELECOM

    /** Receipt label for how Telecom settled. `fallbackRangFirst` marks a
     *  successful Telecom ring that came after the fallback had already rung. */
    fun reason(settled: Settled, fallbackRangFirst: Boolean): String = when (settled) {
        // fallbackRangFirst only changes the label for a successful Telecom ring; failure and
        // timeout ignore it.
        Settled.TELECOM -> if (fallbackRangFirst) "telecom-slow" else "none"
        Settled.TELECOM_FAILED -> "telecom-failed"
        Settled.TIMED_OUT -> "telecom-timeout"
    }

    /** Milliseconds until expiry, never negative. */
    fun remainingMs(expiresAtEpochSeconds: Long, nowEpochMs: Long): Long =
        (expiresAtEpochSeconds * 1000L - nowEpochMs).coerceAtLeast(0L)

    /** Why a ring action is refused. */
    fun refusalReason(expired: Boolean, onAnotherCall: Boolean): String = when {
        // Expiry is checked before busy, so an expired ring on another call still reports
        // "expired". "replay" covers a refusal with neither cause.
        expired -> "expired"
        onAnotherCall -> "busy"
        else -> "replay"
    }

    /** What to do with the ring once its call has ended. */
    fun onCallEnded(
        telecomHeld: Boolean,
        answered: Boolean,
        actionInFlight: Boolean,
        serviceLive: Boolean,
    ): OnCallEnded = when {
        // These three conditions come before telecomHeld, so a ring Telecom holds is not ended
        // while the call is live, answered or has an action in flight.
        serviceLive || answered || actionInFlight -> OnCallEnded.KEEP_LIVE_CALL
        telecomHeld -> OnCallEnded.END_RING
        else -> OnCallEnded.NOTHING_HELD
    }

    /** A press recorded for a call, valid until [untilEpochMs]. */
    data class PendingPress(val callId: String, val press: String, val untilEpochMs: Long)

    /**
     * The recorded press if it has not expired and is an answer, a decline or
     * a call-waiting press; otherwise null.
     */
    fun pressStillWanted(press: PendingPress?, nowEpochMs: Long): PendingPress? =
        press?.takeIf {
            /**
             * Strict comparison: a press whose untilEpochMs equals nowEpochMs is already dropped.
             */
            it.untilEpochMs > nowEpochMs &&
                (it.press == "answer" || it.press == "decline" ||
                    VscCallWaitingPlan.WAITING_PRESSES.contains(it.press))
        }

    /** Outcome of [onCallEnded]. */
    enum class OnCallEnded {
        /** The service is live, the call was answered or an action is in flight. */
        KEEP_LIVE_CALL,
        /** Telecom holds the ring: end it. */
        END_RING,
        /** Nothing is held by Telecom. */
        NOTHING_HELD,
    }

    /** Which ring route runs, if any. */
    enum class Start { TELECOM, FALLBACK, NONE }
}

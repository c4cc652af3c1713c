package ai.talraren.smartconnect.alarm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Smart Connect emergency ring: rings, refreshes, holds and stops an
 * emergency message on this phone, and builds its notices.
 */
object VscEmergencyRing {
    private const val TAG = "VscEmergencyRing"

    /** Notification id of the emergency ring's service notice. */
    internal const val NOTIFICATION_ID = 24_060
    /**
     * Distinct request codes keep the screen, action and dismiss pending intents apart.
     * FLAG_UPDATE_CURRENT then refreshes the extras of an existing one when the notice is posted
     * again.
     */
    private const val SCREEN_REQUEST_CODE = 24_061
    private const val ACKNOWLEDGE_REQUEST_CODE = 24_062
    private const val OPEN_REQUEST_CODE = 24_063
    private const val DISMISS_REQUEST_CODE = 24_064

    /** Broadcast → finish the hosting activity. */
    internal const val ACTION_FINISH_UI = "ai.talraren.smartconnect.alarm.EMERGENCY_FINISH_UI"

    /**
     * Sent to the action receiver as the delete intent when the notice is swiped away.
     */
    internal const val ACTION_DISMISSED = "ai.talraren.smartconnect.alarm.EMERGENCY_DISMISSED"
    internal const val EXTRA_ID = "vscEmergencyId"
    internal const val EXTRA_PRESS = "vscEmergencyPress"
    internal const val PRESS_ACKNOWLEDGE = "acknowledge"
    internal const val PRESS_OPEN = "open"

    /**
     * Outcome words from ring() that mean a ring started. testRing reports success only for these.
     */
    private val RANG = setOf("rung", "refreshed", "rung-fallback")

    /**
     * Handle one decoded data payload and return the logged outcome word.
     * A runtime failure is reported as a "failed-" outcome rather than thrown.
     */
    @JvmStatic
    fun receive(
        context: Context,
        data: Map<String, String>,
        hasNotificationBlock: Boolean,
    ): String {
        // Only RuntimeException becomes a "failed-" outcome. An Error still propagates.
        return try {
            val appContext = context.applicationContext
            // A payload that also carries a notification block is not rung from here.
            val ringing = if (hasNotificationBlock) null else VscEmergencyRingContract.parse(data)
            if (ringing == null) return outcome("unreadable")
            // The clock is read once for the decision. A held message is marked open with a fresh
            // reading.
            when (val decision = VscEmergencyRingStore.decide(appContext, ringing, System.currentTimeMillis())) {
                is VscEmergencyRingPlan.Decision.Ring ->
                    ring(appContext, decision.ringing, replaces = decision.replaces)
                is VscEmergencyRingPlan.Decision.Refresh ->
                    ring(appContext, decision.ringing, refresh = true)
                is VscEmergencyRingPlan.Decision.Hold -> {
                    // Not rung, but still marked open.
                    VscEmergencyRingStore.markOpen(appContext, decision.notificationId, System.currentTimeMillis())
                    outcome("held")
                }
                is VscEmergencyRingPlan.Decision.Ignore -> outcome("ignored-${decision.reason}")
                is VscEmergencyRingPlan.Decision.Stop -> {
                    // The stop is remembered even when nothing was ringing.
                    stop(appContext, decision.notificationId, VscEmergencyRingPlan.StopReason.CLOSED)
                    outcome(if (decision.wasRinging) "stopped" else "stop-remembered")
                }
            }
        } catch (refused: RuntimeException) {
            outcome("failed-${refused.javaClass.simpleName}")
        }
    }

    /** Start the ring through the service, or post the fallback notice when the service cannot start. */
    internal fun ring(
        context: Context,
        ringing: VscEmergencyRingPlan.Ringing,
        refresh: Boolean = false,
        replaces: String? = null,
    ): String {
        VscEmergencyChannels.ensure(context)
        val route = VscEmergencyChannels.route(context)
        // Returns before any state is written, so a blocked route leaves nothing stored.
        if (route == VscEmergencyRingPlan.Route.BLOCKED) return outcome("not-rung-blocked")

        // State first, surfaces after.
        VscEmergencyRingStore.setRinging(context, ringing)
        // Cancel the replaced notice before its successor starts.
        if (replaces != null) cancelNotice(context, replaces)

        var posted = false
        // posted only means the start call did not throw, not that the service has begun ringing.
        if (route == VscEmergencyRingPlan.Route.SERVICE) {
            try {
                ContextCompat.startForegroundService(context, VscEmergencyRingService.ringIntent(context, ringing.notificationId))
                posted = true
            } catch (_: IllegalStateException) {
                // Falls through to the fallback notice.
            } catch (_: SecurityException) {
                // Falls through to the fallback notice.
            }
        }
        // On this path the replaced message's ring is not stopped here. Only its notice was
        // cancelled above.
        if (posted) {
            VscEmergencyRingStore.markOpen(context, ringing.notificationId, System.currentTimeMillis())
            return outcome(if (refresh) "refreshed" else "rung")
        }

        // Reached when the route is not SERVICE or the service start threw.
        if (postFallback(context, ringing)) {
            // Stop the replaced ring only once the fallback notice is posted.
            if (replaces != null) VscEmergencyRingService.stopIfRinging(replaces, VscEmergencyRingPlan.StopReason.REPLACED)
            VscEmergencyRingStore.markOpen(context, ringing.notificationId, System.currentTimeMillis())
            return outcome("rung-fallback")
        }
        // Nothing rang, so nothing is remembered.
        VscEmergencyRingStore.forget(context, ringing.notificationId)
        return outcome("not-rung")
    }

    /** Stop the ring, record the stop and close its notice and screen.
     *  Returns whether a ring was running. */
    internal fun stop(context: Context, notificationId: String, reason: VscEmergencyRingPlan.StopReason): Boolean {
        val appContext = context.applicationContext
        // The stop is recorded even when nothing is ringing.
        val wasRinging = VscEmergencyRingStore.stopped(appContext, notificationId, reason, System.currentTimeMillis())
        // The service is asked on its own, and either report of a ring counts in the result.
        val serviceWasRinging = VscEmergencyRingService.stopIfRinging(notificationId, reason)
        // The notice is cancelled and the screen told to finish even when nothing was ringing.
        cancelNotice(appContext, notificationId)
        finishUi(appContext, notificationId)
        Log.i(TAG, "stopped reason=${reason.wire} wasRinging=$wasRinging")
        return wasRinging || serviceWasRinging
    }

    /**
     * The test button. Runs the real ring over a message built on this phone.
     *
     * Returns whether a ring actually started. No test message is built for
     * invalid seconds, and a ringing message that is not a test is never
     * replaced.
     */
    internal fun testRing(
        context: Context,
        seconds: Int,
    ): Boolean {
        val ringing =
            VscEmergencyRingPlan.testRing(
                seconds = seconds,
                title = VscEmergencyWords.TEST_TITLE,
                body = VscEmergencyWords.TEST_BODY,
                nowEpochMs = System.currentTimeMillis(),
            ) ?: return false
        // With nothing ringing the test goes ahead. A ringing test may be replaced by a new test.
        if (VscEmergencyRingStore.ringing(context.applicationContext)?.isTest == false) return false
        return ring(context.applicationContext, ringing) in RANG
    }

    /**
     * The ringing notice, with the full-screen intent and its actions. A
     * fallback notice goes on the ring channel, is insistent and times out
     * when the ring ends.
     */
    internal fun notification(
        context: Context,
        ringing: VscEmergencyRingPlan.Ringing,
        fallback: Boolean,
    ): Notification {
        val screen = activityIntent(context, ringing.notificationId, null, SCREEN_REQUEST_CODE)
        val acknowledge = activityIntent(context, ringing.notificationId, PRESS_ACKNOWLEDGE, ACKNOWLEDGE_REQUEST_CODE)
        val open = activityIntent(context, ringing.notificationId, PRESS_OPEN, OPEN_REQUEST_CODE)
        val dismissed =
            PendingIntent.getBroadcast(
                context,
                DISMISS_REQUEST_CODE,
                Intent(context, VscEmergencyActionReceiver::class.java)
                    .setAction(ACTION_DISMISSED)
                    .putExtra(EXTRA_ID, ringing.notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Fallback notices use the ring channel. Service notices use the service channel.
        val channel =
            if (fallback) VscEmergencyChannels.ringChannelId(context) else VscEmergencyChannels.serviceChannelId(context)

        val builder =
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(ringing.title)
                .setContentText(ringing.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(ringing.body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion(context, channel))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(dismissed)
                .setFullScreenIntent(screen, true)
                .setContentIntent(screen)
                .addAction(android.R.drawable.ic_lock_idle_alarm, VscEmergencyWords.ACKNOWLEDGE, acknowledge)
                .addAction(android.R.drawable.ic_menu_view, VscEmergencyWords.OPEN, open)
        if (fallback) {
            // Times out when the ring ends, but no sooner than one second from now.
            builder.setTimeoutAfter((ringing.endsAtEpochMs - System.currentTimeMillis()).coerceAtLeast(1000L))
        }
        val notification = builder.build()
        // Set on the built notification. An insistent notice repeats its sound until it is
        // cancelled or the shade is opened.
        if (fallback) notification.flags = notification.flags or NotificationCompat.FLAG_INSISTENT
        return notification
    }

    /** A silent, low-priority placeholder notice on the service channel. */
    internal fun placeholderNotification(context: Context): Notification {
        val channel = VscEmergencyChannels.serviceChannelId(context)
        return NotificationCompat.Builder(context, channel)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(VscEmergencyWords.FALLBACK_TITLE)
                .setContentText(VscEmergencyWords.FALLBACK_BODY)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion(context, channel))
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build()
    }

    private fun publicVersion(
        context: Context,
        channel: String,
    ): Notification =
        NotificationCompat
            .Builder(context, channel)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(VscEmergencyWords.PUBLIC_TITLE)
            .setContentText(VscEmergencyWords.PUBLIC_BODY)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

    internal fun finishUi(
        context: Context,
        notificationId: String,
    ) {
        // setPackage keeps this broadcast inside this app.
        context.sendBroadcast(
            Intent(ACTION_FINISH_UI).setPackage(context.packageName).putExtra(EXTRA_ID, notificationId),
        )
    }

    /** Validate an id that came out of an intent: it must have the entry-id
     * shape or be the test message's id. */
    internal fun validId(value: String?): String? =
        value?.takeIf { it.matches(VscEmergencyRingContract.ENTRY_ID) || it == VscEmergencyRingPlan.TEST_NOTIFICATION_ID }

    internal fun postFallback(
        context: Context,
        ringing: VscEmergencyRingPlan.Ringing,
    ): Boolean =
        try {
            // A blocked fallback takes the same false path as a refused notify.
            if (!VscEmergencyChannels.fallbackCanShow(context)) throw SecurityException("notifications blocked")
            NotificationManagerCompat
                .from(context)
                .notify(VscEmergencyRingPlan.notificationIdFor(ringing.notificationId), notification(context, ringing, true))
            true
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }

    internal fun cancelNotice(
        context: Context,
        notificationId: String,
    ) {
        // Best effort: a failed cancel is ignored.
        runCatching {
            NotificationManagerCompat.from(context).cancel(VscEmergencyRingPlan.notificationIdFor(notificationId))
        }
    }

    private fun activityIntent(
        context: Context,
        notificationId: String,
        press: String?,
        requestCode: Int,
    ): PendingIntent {
        // Each press gets its own action, so the three intents differ by more than their extras
        // and stay separate pending intents.
        val intent =
            Intent(context, VscEmergencyActivity::class.java)
                .setAction("ai.talraren.smartconnect.alarm.EMERGENCY_${press ?: "SCREEN"}")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ).putExtra(EXTRA_ID, notificationId)
        // The screen intent carries no press extra. Only the two action buttons add one.
        if (press != null) intent.putExtra(EXTRA_PRESS, press)
        // Launched with the full-screen activity options.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            VscAlarmRinger.fullScreenActivityOptions(),
        )
    }

    private fun outcome(word: String): String {
        // Every outcome word is logged once here, so callers need not log it again.
        Log.i(TAG, "ring message: $word")
        return word
    }
}

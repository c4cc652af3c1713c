package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import ai.talraren.smartconnect.callpush.VscIncomingCallRingNotification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The one call a notification may hold back.
 *
 * The notification offers three choices with the same names as the in-call buttons, and a pointer
 * to the waiting call is stored next to it. The pointer expires with the invitation.
 */
internal object VscCallWaitingNotification {
    private const val CALL_ID = "callId"
    /**
     * Each action gets its own request code, so no two of these PendingIntents share a request
     * code.
     */
    private const val CONTENT_REQUEST_CODE = 24028
    private const val DECLINE_REQUEST_CODE = 24027
    private const val END_AND_ANSWER_REQUEST_CODE = 24026
    private const val EXPIRES_AT = "expiresAt"
    const val NOTIFICATION_ID = 24024
    private const val PREFERENCES = "vsc_call_waiting"
    private const val SWITCH_REQUEST_CODE = 24025

    private val lock = Any()

    const val ACTION_DECLINE = "ai.talraren.smartconnect.calling.WAITING_DECLINE"
    const val ACTION_END_AND_ANSWER = "ai.talraren.smartconnect.calling.WAITING_END_AND_ANSWER"

    const val ACTION_SWITCH = "ai.talraren.smartconnect.calling.WAITING_SWITCH"

    /** Id of a second call, shared across threads. */
    @Volatile
    var secondCallId: String? = null

    /** The call a parked invitation is holding back, or null. Expiry is the source of truth. */
    fun waitingCallId(context: Context): String? {
        synchronized(lock) {
            val prefs = preferences(context)
            val id = prefs.getString(CALL_ID, null) ?: return null
            // The expiry is stored in epoch seconds and compared in milliseconds. A pointer with
            // no stored expiry reads 0 and is treated as expired.
            val expiresAtMs = prefs.getLong(EXPIRES_AT, 0L) * 1_000L
            if (expiresAtMs <= System.currentTimeMillis()) {
                // An expired pointer is removed as soon as it is read, so later reads skip the
                // check.
                prefs.edit().remove(CALL_ID).remove(EXPIRES_AT).apply()
                return null
            }
            return id
        }
    }

    /**
     * Show the waiting notification for an invitation that arrived during another call and record
     * the pointer to it. Returns whether the notification was posted.
     */
    fun show(context: Context, envelope: VscIncomingCallPushEnvelope): Boolean {
        // Without a launch intent nothing is posted and no pointer is written.
        val contentIntent = VscIncomingCallRingNotification.launchIntent(context, CONTENT_REQUEST_CODE) ?: return false
        VscIncomingCallRingNotification.ensureChannel(context)
        val video = envelope.callType == "video"

        val notification = NotificationCompat
            .Builder(context, VscIncomingCallRingNotification.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(if (video) "Smart Connect video call waiting" else "Smart Connect call waiting")
            .setContentText("Switch to it, end yours and answer, or decline")
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setOngoing(true)
            // The invitation's own expiry, but at least one second.
            .setTimeoutAfter(
                VscIncomingRingPlan.remainingMs(envelope.expiresAtEpochSeconds, System.currentTimeMillis())
                    .coerceAtLeast(1_000L),
            )
            .addAction(android.R.drawable.sym_action_call, "Switch", activity(context, ACTION_SWITCH, SWITCH_REQUEST_CODE))
            .addAction(
                android.R.drawable.sym_action_call,
                "End & answer",
                activity(context, ACTION_END_AND_ANSWER, END_AND_ANSWER_REQUEST_CODE),
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Decline",
                broadcast(context, ACTION_DECLINE, DECLINE_REQUEST_CODE),
            )
            .build()

        // Record the pointer and post under one lock, rolling the pointer back if nothing could be
        // shown: a pointer is only meaningful next to a notification that can act on it.
        synchronized(lock) {
            // commit rather than apply, so the write completes before the notification is posted.
            preferences(context)
                .edit()
                .putString(CALL_ID, envelope.callId)
                .putLong(EXPIRES_AT, envelope.expiresAtEpochSeconds)
                .commit()
            // A false from post means nothing is visible, so the pointer written just above is
            // removed.
            if (VscIncomingCallRingNotification.post(context, NOTIFICATION_ID, notification)) return true
            preferences(context).edit().remove(CALL_ID).remove(EXPIRES_AT).apply()
            return false
        }
    }

    /**
     * Deliver the user's press for the waiting call: release the pointer and the notification,
     * hand the press to the fallback path, notify the listener and open the app when the press
     * needs it.
     */
    fun press(context: Context, press: String) {
        // An expired or already handled pointer yields null, and the press is then ignored.
        val callId = waitingCallId(context) ?: return
        // Clear the pointer first, so a repeated tap finds nothing.
        cancel(context, callId)
        // The fallback and listener receive the callId read before the cancel, not a re-read.
        VscIncomingCallFallback.press(context, callId, press)
        VscNativeIncomingCallHandoff.fallbackListener?.invoke(callId)
        if (VscCallWaitingPlan.opensTheApp(press)) VscNativeIncomingCallHandoff.openApplication(context)
    }

    /**
     * Take the notification down and clear the pointer, unless the pointer names a different call
     * than `callId`.
     */
    fun cancel(context: Context, callId: String?) {
        synchronized(lock) {
            val current = preferences(context).getString(CALL_ID, null)
            // A null callId clears unconditionally. A missing pointer still takes the notification
            // down.
            if (callId != null && current != null && current != callId) return
            // A failed cancel must not stop the pointer from being cleared.
            runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
            preferences(context).edit().remove(CALL_ID).remove(EXPIRES_AT).apply()
        }
    }

    /**
     * Switch and End & answer open an activity because they bring the app forward; Decline goes to
     * a receiver.
     */
    private fun activity(context: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, VscCallAnswerActivity::class.java)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun broadcast(context: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, VscCallNotificationActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

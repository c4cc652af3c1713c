/*
 * Keeps an incoming call ringing through a posted notification even if the app process dies. The
 * ring, a short list of ended call UUIDs and one buffered button press are stored in a private
 * shared-preferences file. show stores the ring and then posts it, and ringing, cancel and
 * takePress read or clear that state later, possibly in a new process. Every read and write runs
 * under one in-process lock, and whether a press is still wanted is left to VscIncomingRingPlan.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import ai.talraren.smartconnect.callpush.VscIncomingCallRingNotification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import java.util.UUID

/**
 * The process-death path for an incoming call: posts the incoming-call ring notification
 * and keeps the ring, recently ended calls and a buffered button press in shared
 * preferences, so they survive the process.
 *
 * This object owns MECHANISM only. What any of this MEANS — freshness and the press heard
 * in the gap — is VscIncomingRingPlan.
 */
object VscIncomingCallFallback {
  /**
   * The same ID is used to post and to cancel, so only one fallback ring notification can exist at
   * a time.
   */
  const val NOTIFICATION_ID = 24018
  private const val ANSWER_REQUEST_CODE = 24019
  private const val DECLINE_REQUEST_CODE = 24020

  /** How long an ended call is remembered. */
  private const val ENDED_KEPT_MS = 5 * 60_000L
  /**
   * noteEnded keeps at most 9 older entries plus the new one, so the list never grows past 10.
   */
  private const val MAX_ENDED = 10

  /** How long a buffered button press is kept. */
  private const val PRESS_TTL_MS = 60_000L

  /**
   * The lock only orders threads within one process, and Kotlin synchronized is reentrant, so
   * cancel can call ringing and forgetRing while already holding it.
   */
  private val lock = Any()

  fun show(context: Context, envelope: VscIncomingCallPushEnvelope): Boolean {
    // If ringActions yields null, show returns false before anything is stored or posted.
    val actions =
      VscNativeIncomingCallHandoff.ringActions(
        context,
        VscNativeIncomingCallHandoff.ACTION_FALLBACK_ANSWER,
        ANSWER_REQUEST_CODE,
        "ai.talraren.smartconnect.calling.FALLBACK_DECLINE",
        DECLINE_REQUEST_CODE,
      ) ?: return false
    VscIncomingCallRingNotification.ensureChannel(context)
    // The ring shows as video only when callType is exactly "video".
    val notification =
      VscIncomingCallRingNotification.build(
        context,
        actions,
        envelope.callType == "video",
        VscIncomingRingPlan.remainingMs(
          envelope.expiresAtEpochSeconds,
          System.currentTimeMillis(),
        ),
      )
    synchronized(lock) {
      // The ring is stored with commit, which writes synchronously, so it is on disk before the
      // notification can be seen or pressed.
      preferences(context)
        .edit()
        .putString(KEY_RING_CALL_ID, envelope.callId)
        .putString(KEY_RING_CALL_UUID, envelope.callUuid.toString())
        .putString(KEY_RING_CALL_TYPE, envelope.callType)
        .putLong(KEY_RING_EXPIRES_AT, envelope.expiresAtEpochSeconds)
        .putLong(KEY_RING_STARTED_AT, System.currentTimeMillis())
        .commit()
      if (!VscIncomingCallRingNotification.post(context, NOTIFICATION_ID, notification)) {
        // A ring that could not be posted is not remembered.
        forgetRing(context)
        return false
      }
      return true
    }
  }

  /**
   * The ring currently on screen, as stored in preferences. It survives process death and
   * is only returned while its server expiry lies ahead of this device's clock.
   */
  data class Ring(
    val callId: String,
    val callUuid: UUID,
    val callType: String,
    val expiresAtEpochSeconds: Long,
    val startedAtEpochMs: Long,
  )

  /**
   * Reading also cleans up: a stored ring that is malformed or past its expiry is removed, and
   * null is returned.
   */
  fun ringing(context: Context): Ring? =
    synchronized(lock) {
      val preferences = preferences(context)
      val callId = preferences.getString(KEY_RING_CALL_ID, null) ?: return@synchronized null
      val callUuid =
        preferences.getString(KEY_RING_CALL_UUID, null)?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
      /**
       * Any stored type other than "audio" or "video" makes the ring invalid.
       */
      val callType = preferences.getString(KEY_RING_CALL_TYPE, null)?.takeIf { it == "audio" || it == "video" }
      val expiresAt = preferences.getLong(KEY_RING_EXPIRES_AT, 0L)
      /**
       * The expiry is in seconds and the clock is in milliseconds. For example, expiresAt 1,000 s
       * becomes 1,000,000 ms, and the ring is kept only while now is below that value.
       */
      val validForThisDevice =
        callUuid != null &&
          callType != null &&
          expiresAt * 1_000L > System.currentTimeMillis()
      if (!validForThisDevice) {
        preferences
          .edit()
          .remove(KEY_RING_CALL_ID)
          .remove(KEY_RING_CALL_UUID)
          .remove(KEY_RING_CALL_TYPE)
          .remove(KEY_RING_EXPIRES_AT)
          .remove(KEY_RING_STARTED_AT)
          .apply()
        return@synchronized null
      }
      /**
       * The non-null assertions hold because validForThisDevice already checked callUuid and
       * callType. startedAt reads as 0 if it is missing.
       */
      Ring(
        callId = callId,
        callUuid = callUuid!!,
        callType = callType!!,
        expiresAtEpochSeconds = expiresAt,
        startedAtEpochMs = preferences.getLong(KEY_RING_STARTED_AT, 0L),
      )
    }

  /**
   * A null callId cancels whatever is showing. A non-null callId cancels only a matching ring, or
   * when no valid ring is stored.
   */
  fun cancel(context: Context, callId: String?) {
    synchronized(lock) {
      val ringing = ringing(context)
      if (ringing != null && callId != null && ringing.callId != callId) return
      // Cancel is best-effort: a notification-service failure must not keep the stored ring.
      runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
      forgetRing(context)
    }
  }

  // Ended-call memory

  fun noteEnded(context: Context, callUuid: UUID) {
    // The list is stored as comma-separated "uuid=expiresAtMs" pairs, and entries that have
    // already expired are dropped on every rewrite.
    synchronized(lock) {
      val now = System.currentTimeMillis()
      val remembered = endedEntries(context, now)
      val kept =
        remembered.filterKeys { it != callUuid.toString() }
      // Re-noting a UUID first removes its old entry, so it moves to the end with a fresh expiry
      // and no duplicates. With 10 live entries, the oldest is dropped.
      val trimmed = kept.toList().takeLast(MAX_ENDED - 1)
      val updated = trimmed + (callUuid.toString() to (now + ENDED_KEPT_MS))
      preferences(context)
        .edit()
        .putString(KEY_ENDED_CALLS, updated.joinToString(",") { "${it.first}=${it.second}" })
        .commit()
    }
  }

  fun endedRecently(context: Context, callUuid: UUID): Boolean =
    synchronized(lock) {
      val now = System.currentTimeMillis()
      endedEntries(context, now).containsKey(callUuid.toString())
    }

  private fun endedEntries(context: Context, now: Long): Map<String, Long> {
    // A missing key becomes "", which splits into one part with no "=" and is dropped, giving an
    // empty map.
    val raw = preferences(context).getString(KEY_ENDED_CALLS, null).orEmpty()
    return raw
      .split(',')
      .mapNotNull { entry ->
        val parts = entry.split('=')
        val expiresAtMs = parts.getOrNull(1)?.toLongOrNull()
        // Malformed entries and entries whose expiry is at or before now are skipped.
        if (parts.size == 2 && expiresAtMs != null && expiresAtMs > now) {
          parts[0] to expiresAtMs
        } else {
          null
        }
      }
      .toMap()
  }

  // Buffered button press

  fun press(context: Context, callId: String, press: String) {
    // There is a single slot, so a new press overwrites any earlier one, whichever call it was
    // for. The press is kept for 60,000 ms.
    synchronized(lock) {
      val now = System.currentTimeMillis()
      preferences(context)
        .edit()
        .putString(KEY_PRESS_CALL_ID, callId)
        .putString(KEY_PRESS_KIND, press)
        .putLong(KEY_PRESS_UNTIL, now + PRESS_TTL_MS)
        .commit()
    }
  }

  /**
   * The buffered press, if VscIncomingRingPlan still wants it. The store DECIDES NOTHING:
   * that is VscIncomingRingPlan.
   */
  fun pendingPress(context: Context): VscIncomingRingPlan.PendingPress? =
    synchronized(lock) {
      val preferences = preferences(context)
      // A missing kind is passed as "" and a missing deadline as 0, leaving the judgement to
      // pressStillWanted.
      val callId = preferences.getString(KEY_PRESS_CALL_ID, null) ?: return@synchronized null
      VscIncomingRingPlan.pressStillWanted(
        VscIncomingRingPlan.PendingPress(
          callId,
          preferences.getString(KEY_PRESS_KIND, null).orEmpty(),
          preferences.getLong(KEY_PRESS_UNTIL, 0L),
        ),
        System.currentTimeMillis(),
      )
    }

  /**
   * takePress hands back the press at most once: the slot is cleared even when pendingPress
   * returned null.
   */
  fun takePress(context: Context): VscIncomingRingPlan.PendingPress? =
    synchronized(lock) {
      val press = pendingPress(context)
      preferences(context)
        .edit()
        .remove(KEY_PRESS_CALL_ID)
        .remove(KEY_PRESS_KIND)
        .remove(KEY_PRESS_UNTIL)
        .apply()
      press
    }

  private fun forgetRing(context: Context) {
    synchronized(lock) {
      preferences(context)
        .edit()
        .remove(KEY_RING_CALL_ID)
        .remove(KEY_RING_CALL_UUID)
        .remove(KEY_RING_CALL_TYPE)
        .remove(KEY_RING_EXPIRES_AT)
        .remove(KEY_RING_STARTED_AT)
        .apply()
    }
  }

  /**
   * The application context is used so the same preferences file is reached from any caller's
   * context.
   */
  private fun preferences(context: Context) =
    context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  // Preference file and key names.
  private const val PREFERENCES = "vsc_incoming_call_fallback"
  private const val KEY_RING_CALL_ID = "ringCallId"
  private const val KEY_RING_CALL_UUID = "ringCallUuid"
  private const val KEY_RING_CALL_TYPE = "ringCallType"
  private const val KEY_RING_EXPIRES_AT = "ringExpiresAt"
  private const val KEY_RING_STARTED_AT = "ringStartedAt"
  private const val KEY_ENDED_CALLS = "endedCalls"
  private const val KEY_PRESS_CALL_ID = "pressCallId"
  private const val KEY_PRESS_KIND = "pressKind"
  private const val KEY_PRESS_UNTIL = "pressUntil"
}

/*
 * Keeps the emergency ring's on-device state in one private preferences file: the notification now
 * ringing, the ring settings, open and remembered entries with their times, acknowledgements
 * waiting to sync, a single pending open, and the alarm volume before and after a raise. Parsing,
 * expiry and every decision are handed to VscEmergencyRingPlan; this object only reads and writes
 * keys. Every public method holds the same lock, so each read-modify-write finishes before another
 * starts. Methods such as decide and stopped call config or ringingLocked while already holding
 * it, which works because JVM monitors are reentrant.
 */
package ai.talraren.smartconnect.alarm

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * On-device state for the emergency ring.
 */
internal object VscEmergencyRingStore {

    // One lock for every read-modify-write of these preferences.
    private val lock = Any()

    /**
     * All state lives in this one file, opened through the application context so every caller
     * gets the same file.
     */
    private const val PREFERENCES = "vsc_emergency_ring"

    // The alarm volume before and after a raise, so the raise can be undone.
    private const val VOLUME_ORIGINAL = "volumeOriginal"
    private const val VOLUME_RAISED_TO = "volumeRaisedTo"

    /**
     * When a key is absent, its plan default is used; the minimum alarm volume defaults to 0.
     */
    private const val CONFIG_RING_SECONDS = "ringSeconds"
    private const val CONFIG_REMEMBER_SECONDS = "rememberSeconds"
    private const val CONFIG_MINIMUM_ALARM_VOLUME_PERCENT = "minimumAlarmVolumePercent"

    /**
     * Holds an encoded map from notification id to epoch milliseconds, in the same encoding as
     * OPEN_ENTRIES.
     */
    private const val REMEMBERED = "remembered"

    // Entries marked open. A remembered stop takes an entry out of this set and into REMEMBERED.
    private const val OPEN_ENTRIES = "openEntries"

    // Acknowledgements kept here until the worker confirms them as synced.
    private const val ACKNOWLEDGEMENTS = "acknowledgementsV2"

    /**
     * OPEN_ID and OPEN_AT hold at most one pending open; stopped writes them for OPENED and
     * takeOpen clears them.
     */
    private const val OPEN_ID = "openId"
    private const val OPEN_AT = "openAt"

    /**
     * The RING_* keys describe one ringing notification; a missing RING_ID means no ring is
     * recorded.
     */
    private const val RING_ID = "ringId"
    private const val RING_ROUTE = "ringRoute"
    private const val RING_TITLE = "ringTitle"
    private const val RING_BODY = "ringBody"
    private const val RING_ENDS_AT = "ringEndsAt"
    private const val RING_SOS_ID = "ringSosId"
    private const val RING_HOUSEHOLD_ID = "ringHouseholdId"

    /**
     * If the plan rejects the stored values and returns null, DEFAULT_CONFIG is returned instead
     * of a partial config.
     */
    fun config(context: Context): VscEmergencyRingPlan.Config = synchronized(lock) {
        val preferences = preferences(context)
        VscEmergencyRingPlan.config(
            ringSeconds = preferences.getInt(CONFIG_RING_SECONDS, VscEmergencyRingPlan.DEFAULT_RING_SECONDS),
            rememberSeconds = preferences.getInt(CONFIG_REMEMBER_SECONDS, VscEmergencyRingPlan.DEFAULT_REMEMBER_SECONDS),
            minimumAlarmVolumePercent = preferences.getInt(CONFIG_MINIMUM_ALARM_VOLUME_PERCENT, 0),
        ) ?: VscEmergencyRingPlan.DEFAULT_CONFIG
    }

    /**
     * The three values go in one edit, so a concurrent config() never sees a mix of old and new
     * values from this write.
     */
    fun configure(context: Context, config: VscEmergencyRingPlan.Config) {
        synchronized(lock) {
            preferences(context).edit()
                .putInt(CONFIG_RING_SECONDS, config.ringSeconds)
                .putInt(CONFIG_REMEMBER_SECONDS, config.rememberSeconds)
                .putInt(CONFIG_MINIMUM_ALARM_VOLUME_PERCENT, config.minimumAlarmVolumePercent)
                .commit()
        }
    }

    fun decide(
        context: Context,
        message: VscEmergencyRingContract.Message,
        nowEpochMs: Long,
    ): VscEmergencyRingPlan.Decision = synchronized(lock) {
        // Every state the decision reads is taken inside one acquisition.
        VscEmergencyRingPlan.decide(
            message = message,
            ringing = ringing(context, nowEpochMs),
            remembered = remembered(context, nowEpochMs),
            config = config(context),
            nowEpochMs = nowEpochMs,
            open = openEntries(context, nowEpochMs),
        )
    }

    fun ringing(context: Context, nowEpochMs: Long = System.currentTimeMillis()): VscEmergencyRingPlan.Ringing? =
        synchronized(lock) { ringingLocked(context, nowEpochMs) }

    /**
     * The caller must hold the lock. A missing title or body falls back to the fixed words, and a
     * missing end time reads as 0.
     */
    private fun ringingLocked(context: Context, nowEpochMs: Long): VscEmergencyRingPlan.Ringing? {
        val preferences = preferences(context)
        val id = preferences.getString(RING_ID, null) ?: return null
        val ringing = VscEmergencyRingPlan.Ringing(
            notificationId = id,
            route = preferences.getString(RING_ROUTE, null),
            title = preferences.getString(RING_TITLE, null) ?: VscEmergencyWords.FALLBACK_TITLE,
            body = preferences.getString(RING_BODY, null) ?: VscEmergencyWords.FALLBACK_BODY,
            endsAtEpochMs = preferences.getLong(RING_ENDS_AT, 0L),
            sosId = preferences.getString(RING_SOS_ID, null),
            householdId = preferences.getString(RING_HOUSEHOLD_ID, null),
        )
        // Reading has a side effect: when the plan says the ring has ended, the record is removed
        // here, so the next read finds none.
        return VscEmergencyRingPlan.stillRinging(ringing, nowEpochMs) ?: run {
            forgetRing(preferences)
            null
        }
    }

    /** Records the ring that is sounding now, replacing any earlier one. */
    fun setRinging(context: Context, ring: VscEmergencyRingPlan.Ringing) {
        // A null route, sosId or householdId removes that key, so a value left from an earlier
        // ring cannot be read back with this one.
        synchronized(lock) {
            preferences(context).edit()
                .putString(RING_ID, ring.notificationId)
                .putString(RING_ROUTE, ring.route)
                .putString(RING_TITLE, ring.title)
                .putString(RING_BODY, ring.body)
                .putLong(RING_ENDS_AT, ring.endsAtEpochMs)
                .putString(RING_SOS_ID, ring.sosId)
                .putString(RING_HOUSEHOLD_ID, ring.householdId)
                .commit()
        }
    }

    fun markOpen(context: Context, notificationId: String, nowEpochMs: Long) {
        // Only ids the contract could have minted are kept, so the set cannot grow without limit.
        if (!VscEmergencyRingContract.ENTRY_ID.matches(notificationId)) return
        synchronized(lock) {
            // The whole open map is decoded, the id is added with its time and the remember
            // window, and the full map is written back.
            val open = VscEmergencyRingPlan.remember(
                openEntries(context, nowEpochMs),
                notificationId,
                nowEpochMs,
                config(context).rememberSeconds,
            )
            preferences(context).edit()
                .putString(OPEN_ENTRIES, VscEmergencyRingPlan.encodeRemembered(open))
                .commit()
        }
    }

    /**
     * Counts open entries other than currentId, as decoded at nowEpochMs.
     */
    fun otherOpenCount(context: Context, currentId: String, nowEpochMs: Long = System.currentTimeMillis()): Int =
        synchronized(lock) { VscEmergencyRingPlan.otherOpenCount(openEntries(context, nowEpochMs), currentId, nowEpochMs) }

    /**
     * The alarm volume a raise started from and went to, or null when no raise is recorded.
     */
    fun savedVolume(context: Context): VscEmergencyRingPlan.SavedVolume? = synchronized(lock) {
        val preferences = preferences(context)
        // -1 marks an absent key. Both values must be present, so original 3 and raisedTo 7 give
        // SavedVolume(3, 7), but a missing raisedTo gives null.
        val original = preferences.getInt(VOLUME_ORIGINAL, -1)
        val raisedTo = preferences.getInt(VOLUME_RAISED_TO, -1)
        if (original < 0 || raisedTo < 0) {
            null
        } else {
            VscEmergencyRingPlan.SavedVolume(original = original, raisedTo = raisedTo)
        }
    }

    /**
     * Returns whether the record was committed; the volume is raised only if it was.
     */
    fun saveVolume(context: Context, saved: VscEmergencyRingPlan.SavedVolume): Boolean = synchronized(lock) {
        // commit returns false when the write fails, and VscEmergencyVolume then leaves the stream
        // where it is.
        preferences(context).edit()
            .putInt(VOLUME_ORIGINAL, saved.original)
            .putInt(VOLUME_RAISED_TO, saved.raisedTo)
            .commit()
    }

    fun clearSavedVolume(context: Context) {
        synchronized(lock) {
            preferences(context).edit().remove(VOLUME_ORIGINAL).remove(VOLUME_RAISED_TO).commit()
        }
    }

    /**
     * Forgets the ring only if it is this notification's. Keeps no suppression and writes no
     * acknowledgement.
     */
    fun forget(context: Context, notificationId: String) {
        synchronized(lock) {
            val preferences = preferences(context)
            // The ring is cleared only when the stored id matches, so a late call for an older
            // notification leaves a newer ring alone.
            if (preferences.getString(RING_ID, null) == notificationId) {
                forgetRing(preferences)
            }
        }
    }

    /**
     * Stops the ring if it is this notification's, and records what the reason asks for.
     * Returns whether this notification was the one ringing.
     */
    fun stopped(
        context: Context,
        notificationId: String,
        reason: VscEmergencyRingPlan.StopReason,
        nowEpochMs: Long,
    ): Boolean = synchronized(lock) {
        val preferences = preferences(context)
        // ringingLocked may itself remove an ended ring. In that case, and when another
        // notification is ringing, ringing is null and the ring keys stay as found.
        val ringing = ringingLocked(context, nowEpochMs)?.takeIf { it.notificationId == notificationId }
        // Every change for this stop is staged on one editor and committed together, so the ring
        // removal, open set, remembered map, acknowledgement and open are written in a single
        // step.
        preferences.edit().also { editor ->
            if (ringing != null) removeRing(editor)
            // The test alert records no suppression, acknowledgement or open.
            if (notificationId != VscEmergencyRingPlan.TEST_NOTIFICATION_ID) {
                // The checks below are independent, so one reason can take more than one branch.
                if (reason.remembered) {
                    // The entry leaves the open set and is remembered instead.
                    editor.putString(
                        OPEN_ENTRIES,
                        VscEmergencyRingPlan.encodeRemembered(openEntries(context, nowEpochMs) - notificationId),
                    )
                    // The remembered map is read from storage, not from this editor, and gains the
                    // id with the current remember window.
                    val remembered = VscEmergencyRingPlan.remember(
                        remembered(context, nowEpochMs),
                        notificationId,
                        nowEpochMs,
                        config(context).rememberSeconds,
                    )
                    editor.putString(REMEMBERED, VscEmergencyRingPlan.encodeRemembered(remembered))
                }
                if (reason == VscEmergencyRingPlan.StopReason.ACKNOWLEDGED) {
                    val cached = VscEmergencyRingPlan.decodeAcknowledgements(
                        preferences.getString(ACKNOWLEDGEMENTS, null),
                    )
                    // Each acknowledgement gets a fresh random operation id. sosId and householdId
                    // come from the ring record only when this notification was the one ringing;
                    // otherwise they are null.
                    val next = VscEmergencyRingPlan.addAcknowledgement(
                        pending = cached,
                        notificationId = notificationId,
                        atEpochMs = nowEpochMs,
                        operationId = UUID.randomUUID().toString(),
                        sosId = ringing?.sosId,
                        householdId = ringing?.householdId,
                    )
                    editor.putString(ACKNOWLEDGEMENTS, VscEmergencyRingPlan.encodeAcknowledgements(next))
                }
                if (reason == VscEmergencyRingPlan.StopReason.OPENED) {
                    // Overwrites any earlier pending open, so only the latest opened notification
                    // is kept.
                    editor.putString(OPEN_ID, notificationId).putLong(OPEN_AT, nowEpochMs)
                }
            }
        }.commit()
        // The result reports only whether this notification was ringing, not whether the commit
        // succeeded.
        ringing != null
    }

    /** Acknowledgements not yet confirmed as synced. */
    fun pendingAcknowledgements(context: Context): List<VscEmergencyRingPlan.Acknowledgement> =
        synchronized(lock) {
            // An absent key passes null to the decoder.
            VscEmergencyRingPlan.decodeAcknowledgements(preferences(context).getString(ACKNOWLEDGEMENTS, null))
        }

    /**
     * Drops the acknowledgement for this notification. Returns whether anything was dropped and
     * written.
     */
    fun confirmAcknowledgement(context: Context, notificationId: String): Boolean = synchronized(lock) {
        val preferences = preferences(context)
        val current = VscEmergencyRingPlan.decodeAcknowledgements(preferences.getString(ACKNOWLEDGEMENTS, null))
        val next = VscEmergencyRingPlan.confirmAcknowledgement(current, notificationId)
        // The plan drops matching entries, so an unchanged size means nothing matched. For
        // example, 2 pending with no match gives 2, and nothing is written.
        if (next.size == current.size) {
            false
        } else {
            preferences.edit().putString(ACKNOWLEDGEMENTS, VscEmergencyRingPlan.encodeAcknowledgements(next)).commit()
        }
    }

    /**
     * The pending open, if still wanted. It is cleared on every read, so it is returned at most once.
     */
    fun takeOpen(context: Context, nowEpochMs: Long): String? = synchronized(lock) {
        val preferences = preferences(context)
        // A missing OPEN_AT reads as 0 and is judged against the remember window like any stored
        // time.
        val id = VscEmergencyRingPlan.openStillWanted(
            notificationId = preferences.getString(OPEN_ID, null),
            openedAtEpochMs = preferences.getLong(OPEN_AT, 0L),
            nowEpochMs = nowEpochMs,
            rememberSeconds = config(context).rememberSeconds,
        )
        // The pending open is removed whether or not it was still wanted, so an expired open is
        // discarded rather than returned later.
        preferences.edit().remove(OPEN_ID).remove(OPEN_AT).commit()
        id
    }

    /**
     * Both decoders receive the current time along with the stored string. Callers already hold
     * the lock.
     */
    private fun remembered(context: Context, nowEpochMs: Long): Map<String, Long> =
        VscEmergencyRingPlan.decodeRemembered(preferences(context).getString(REMEMBERED, null), nowEpochMs)

    private fun openEntries(context: Context, nowEpochMs: Long): Map<String, Long> =
        VscEmergencyRingPlan.decodeRemembered(preferences(context).getString(OPEN_ENTRIES, null), nowEpochMs)

    private fun forgetRing(preferences: SharedPreferences) {
        // Unlike the other writes, this uses apply: the removal is seen in memory at once and
        // reaches disk later.
        preferences.edit().also(::removeRing).apply()
    }

    private fun removeRing(editor: SharedPreferences.Editor) {
        // Only stages the removals; the caller commits or applies, which lets stopped combine them
        // with its other writes.
        editor
            .remove(RING_ID)
            .remove(RING_ROUTE)
            .remove(RING_TITLE)
            .remove(RING_BODY)
            .remove(RING_ENDS_AT)
            .remove(RING_SOS_ID)
            .remove(RING_HOUSEHOLD_ID)
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

/*
 * Keeps a bounded log of noteworthy incoming-call ring traces in private shared preferences.
 * record turns a trace into a JSON entry and replaces reasons and prerequisites outside the fixed
 * vocabularies with defaults. It then adds a snapshot of device and notification state from
 * environment and appends the entry under a lock, keeping only the newest MAX_ENTRIES. take reads
 * every stored entry under the same lock, removes them, and returns them as maps with JSON nulls
 * turned into Kotlin nulls. Both methods swallow all failures.
 */
package ai.talraren.smartconnect.callpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded local record of incoming-call ring delivery: entries are appended to
 * private preferences, and the store is cleared as it is read.
 */
internal object VscCallRingDiagnostics {
    const val MAX_ENTRIES = 20
    private const val PREFERENCES = "vsc_call_ring_diagnostics"
    private const val KEY = "entries"
    private val lock = Any()

    fun record(context: Context, trace: VscCallRingTrace) {
        // The trace decides for itself whether it is worth keeping, so dull traces return before
        // any storage is touched.
        if (!trace.noteworthy) return
        try {
            // An unknown reason falls back to REASON_NONE and an unknown prerequisite to JSON
            // null, so only vocabulary words are stored. Absent values are written as
            // JSONObject.NULL because put with a null value removes the key instead of storing it.
            val entry = JSONObject()
                .put("atEpochSeconds", System.currentTimeMillis() / 1_000)
                .put("outcome", trace.outcome)
                .put(
                    "reason",
                    trace.reason.takeIf { it in VscCallRingWords.reasons }
                        ?: VscCallRingTrace.REASON_NONE,
                )
                .put(
                    "prerequisite",
                    trace.prerequisite?.takeIf { it in VscCallRingWords.prerequisites }
                        ?: JSONObject.NULL,
                )
                .put("priority", trace.priority)
                .put("originalPriority", trace.originalPriority)
                .put("callType", trace.callType ?: JSONObject.NULL)

            for ((key, value) in environment(context)) {
                entry.put(key, value ?: JSONObject.NULL)
            }
            // The read-append-write sequence runs under the lock so that two concurrent record
            // calls cannot both read the same list and lose one entry. take shares this lock.
            synchronized(lock) {
                val preferences = context.applicationContext
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                val entries = read(preferences.getString(KEY, null))
                // For example, with 20 entries already stored, the new one makes 21 and
                // appendBounded drops the oldest, leaving 20.
                preferences.edit()
                    .putString(
                        KEY,
                        JSONArray(VscCallRingWords.appendBounded(entries, entry, MAX_ENTRIES))
                            .toString(),
                    )
                    .apply()
            }
        } catch (_: Throwable) {
            // Failures while recording are ignored.
        }
    }

    fun take(context: Context): List<Map<String, Any?>> =
        try {
            synchronized(lock) {
                val preferences = context.applicationContext
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                val entries = read(preferences.getString(KEY, null))
                // Removing the key in the same locked step as the read means an entry is handed
                // out by at most one take call.
                preferences.edit().remove(KEY).apply()
                entries.map { entry ->
                    entry.keys().asSequence().associateWith { key ->
                        entry.opt(key).takeUnless { it == JSONObject.NULL }
                    }
                }
            }
        } catch (_: Throwable) {
            // Any failure, such as an unreadable store, yields an empty list rather than an
            // exception.
            emptyList()
        }

    /**
     * Each lookup is guarded, so a missing service, an older SDK or a failing call gives null,
     * which the VscCallRingWords mappers turn into "unknown" or null.
     */
    fun environment(context: Context): Map<String, Any?> {
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Notification channels need API 26 and standby buckets need API 28; on older devices
        // these values stay null.
        val channel: NotificationChannel? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { notifications?.getNotificationChannel(VscIncomingCallRingNotification.CHANNEL_ID) }.getOrNull()
        } else null
        val bucket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                (context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)
                    ?.appStandbyBucket
            }.getOrNull()
        } else null
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        return mapOf(
            "sdk" to Build.VERSION.SDK_INT,
            "model" to VscCallRingWords.model(Build.MODEL),
            "standbyBucket" to VscCallRingWords.standbyBucket(bucket),
            "channelImportance" to VscCallRingWords.channelImportance(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel?.importance else null,
            ),
            "channelSound" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channel?.let { it.sound != null } else null,
            "fullScreenIntent" to VscIncomingCallRingNotification.fullScreenIntentState(context),
            "interruptionFilter" to VscCallRingWords.interruptionFilter(
                runCatching { notifications?.currentInterruptionFilter }.getOrNull(),
            ),
            "ringerMode" to VscCallRingWords.ringerMode(
                runCatching { audio?.ringerMode }.getOrNull(),
            ),
        )
    }

    private fun read(raw: String?): List<JSONObject> {
        // Missing, empty or unparsable JSON and non-object elements count as absent. takeLast also
        // trims an oversized stored array down to MAX_ENTRIES.
        if (raw.isNullOrEmpty()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.takeLast(MAX_ENTRIES)
    }
}

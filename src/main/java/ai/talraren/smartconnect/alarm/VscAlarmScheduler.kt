/*
 * Keeps a list of scope and schedule records in shared preferences in step with the alarms
 * registered through AlarmManager. Each public method runs under the object's lock, reads the
 * whole list, changes alarms, and then writes the whole list back. Each alarm is a broadcast
 * PendingIntent whose data URI holds the scope and key, which is how later calls find the same
 * alarm to replace or cancel it. restore registers the stored future alarms again, and a separate
 * inexact retry alarm is keyed by generation and sequence.
 */
package ai.talraren.smartconnect.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray

object VscAlarmScheduler {
    private const val PREFS_NAME = "vsc_exact_alarm_schedule_v1"
    private const val RECORDS_KEY = "records"
    private const val SNOOZE_SCOPE_SUFFIX = ":snooze"
    private const val MAX_SCHEDULES = 60
    /**
     * 15 * 60 * 1000 = 900,000 ms, so a retry fires about fifteen minutes after it is set.
     */
    private const val RETRY_DELAY_MS = 15 * 60 * 1000L

    @Synchronized
    fun reconcile(
        context: Context,
        scope: String,
        schedules: List<VscAlarmSchedule>
    ) {
        // A scope is a lowercase letter followed by 5 to 240 lowercase letters, digits, colons,
        // underscores or hyphens, so 6 to 241 characters. For example, "morning" passes, while
        // "Morning" and "abc" fail.
        require(Regex("^[a-z][a-z0-9:_-]{5,240}$").matches(scope)) {
            "Alarm scope is invalid."
        }
        val applicationContext = context.applicationContext
        // Only this call's list is counted; records kept for other scopes are not added in.
        require(schedules.size <= MAX_SCHEDULES) {
            "Too many alarms are scheduled on this device."
        }
        val current = readRecords(applicationContext)
        val scoped = current.filter { it.first == scope }
        val newKeys = schedules.map { it.key }.toSet()
        // New alarms are set first, and only keys missing from the new list are cancelled. A kept
        // key maps to the same PendingIntent, so cancelling it would remove the alarm that was
        // just set.
        schedules.forEach { schedule(applicationContext, scope, it) }
        scoped.forEach { (_, schedule) ->
            if (schedule.key !in newKeys) cancel(applicationContext, scope, schedule.key)
        }
        // Records are written only after every schedule call succeeds. If one throws, the stored
        // list stays as it was, even though earlier alarms in this call are already set.
        val retained = current.filterNot { it.first == scope }.toMutableList()
        retained += schedules.map { scope to it }
        writeRecords(applicationContext, retained)
    }

    @Synchronized
    fun removeDelivered(context: Context, scope: String, key: String) {
        val applicationContext = context.applicationContext
        val retained = readRecords(applicationContext)
            .filterNot { it.first == scope && it.second.key == key }
        writeRecords(applicationContext, retained)
    }

    @Synchronized
    fun snooze(
        context: Context,
        scope: String,
        schedule: VscAlarmSchedule
    ) {
        val applicationContext = context.applicationContext
        // The suffix is added only once, so a scope that is already "daily_wake:snooze" does not
        // keep growing on later snoozes.
        val snoozeScope = if (scope.endsWith(SNOOZE_SCOPE_SUFFIX)) {
            scope
        } else {
            "$scope$SNOOZE_SCOPE_SUFFIX"
        }
        // Checked again because the seven added characters can push a valid scope past the
        // 241-character limit.
        require(Regex("^[a-z][a-z0-9:_-]{5,240}$").matches(snoozeScope)) {
            "Alarm snooze scope is invalid."
        }
        val retained = readRecords(applicationContext)
            .filterNot {
                it.first == snoozeScope && it.second.key == schedule.key
            }
            .toMutableList()
        // This count covers records from every scope. A record with the same snooze scope and key
        // was removed first, so snoozing it again never hits the cap, and the list holds at most
        // 60 afterward.
        require(retained.size < MAX_SCHEDULES) {
            "Too many alarms are scheduled on this device."
        }
        retained += snoozeScope to schedule
        schedule(applicationContext, snoozeScope, schedule)
        writeRecords(applicationContext, retained)
    }

    @Synchronized
    fun restore(context: Context) {
        val applicationContext = context.applicationContext
        val now = System.currentTimeMillis()
        // Records due now or earlier are dropped, and only future ones are registered again.
        // Alarms set through AlarmManager do not survive a device reboot.
        val records = readRecords(applicationContext).filter {
            it.second.fireAtEpochMillis > now
        }
        records.forEach { (scope, schedule) ->
            schedule(applicationContext, scope, schedule)
        }
        writeRecords(applicationContext, records)
    }

    /**
     * An inexact alarm that tries the plan again later; it needs no exact-alarm access, which
     * is what a failed plan usually lacks. The generation and sequence name the pending intent.
     */
    @Synchronized
    fun scheduleRetry(context: Context, ownerGeneration: String, sequence: Long) {
        val applicationContext = context.applicationContext
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + RETRY_DELAY_MS,
            retryPendingIntent(applicationContext, ownerGeneration, sequence)
        )
    }

    @Synchronized
    fun cancelRetry(context: Context, ownerGeneration: String, sequence: Long) {
        val applicationContext = context.applicationContext
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling matches because retryPendingIntent rebuilds the same action, data URI and
        // request code from the same generation and sequence.
        alarmManager.cancel(retryPendingIntent(applicationContext, ownerGeneration, sequence))
    }

    private fun retryPendingIntent(context: Context, ownerGeneration: String, sequence: Long): PendingIntent {
        val intent = Intent(context, VscAlarmReceiver::class.java)
            .setAction(VscAlarmReceiver.ACTION_RETRY)
            .setData(
                Uri.Builder()
                    .scheme("vsc-alarm-retry")
                    .authority(context.packageName)
                    .appendPath(ownerGeneration)
                    .appendPath(sequence.toString())
                    .build()
            )
        return PendingIntent.getBroadcast(
            context,
            requestCode("retry:$ownerGeneration:$sequence"),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun schedule(
        context: Context,
        scope: String,
        schedule: VscAlarmSchedule
    ) {
        // Throws instead of returning, so a caller such as reconcile stops before it writes a
        // record for an alarm that was never set.
        val alarmManager = context.getSystemService(AlarmManager::class.java)
            ?: throw IllegalStateException("Android AlarmManager is unavailable.")
        val operation = alarmPendingIntent(context, scope, schedule)
        val showIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: throw IllegalArgumentException("Android launch intent is unavailable.")
        // When the user taps the system's alarm display, this opens the app's launch activity. Its
        // request code uses only the key, so the same key in different scopes shares it.
        val show = PendingIntent.getActivity(
            context,
            requestCode("show:${schedule.key}"),
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(schedule.fireAtEpochMillis, show),
            operation
        )
    }

    private fun cancel(context: Context, scope: String, key: String) {
        val alarmManager = context.getSystemService(
            AlarmManager::class.java
        ) ?: return
        // Only the scope and key matter for matching the pending intent; the other fields are
        // placeholders.
        val operation = alarmPendingIntent(
            context,
            scope,
            VscAlarmSchedule("Alarm", null, 1L, key, 10, "Alarm")
        )
        alarmManager.cancel(operation)
    }

    private fun alarmPendingIntent(
        context: Context,
        scope: String,
        schedule: VscAlarmSchedule
    ): PendingIntent {
        // Only the action, the data URI (which holds the scope and key) and the request code
        // identify this PendingIntent, since extras are not compared. Registering the same key in
        // the same scope again therefore replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps
        // in the new extras.
        val intent = Intent(context, VscAlarmReceiver::class.java)
            .setAction(VscAlarmReceiver.ACTION_FIRE)
            .setData(
                Uri.Builder()
                    .scheme("vsc-alarm")
                    .authority(context.packageName)
                    .appendPath(scope)
                    .appendPath(schedule.key)
                    .build()
            )
            .putExtra(VscAlarmReceiver.EXTRA_BODY, schedule.body)
            .putExtra(
                VscAlarmReceiver.EXTRA_DURATION_SECONDS,
                schedule.durationSeconds ?: -1
            )
            .putExtra(VscAlarmReceiver.EXTRA_KEY, schedule.key)
            .putExtra(VscAlarmReceiver.EXTRA_SCOPE, scope)
            .putExtra(
                VscAlarmReceiver.EXTRA_SNOOZE_MINUTES,
                schedule.snoozeMinutes
            )
            .putExtra(VscAlarmReceiver.EXTRA_TITLE, schedule.title)
        // The request code hashes only the key. The same key in two scopes still gets two separate
        // PendingIntents because their data URIs differ.
        return PendingIntent.getBroadcast(
            context,
            requestCode(schedule.key),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Non-negative request code derived from the string's hash.
    private fun requestCode(value: String): Int {
        // The mask clears the sign bit. For example, a hash of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB
        // = 2147483643, and different strings can still map to the same code.
        return value.hashCode() and 0x7fff_ffff
    }

    private fun readRecords(context: Context): List<Pair<String, VscAlarmSchedule>> {
        val text = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(RECORDS_KEY, "[]") ?: "[]"
        // The whole parse sits inside one runCatching, so a single malformed entry makes this
        // return an empty list. The next write then replaces the stored array.
        return runCatching {
            val array = JSONArray(text)
            buildList {
                for (index in 0 until array.length()) {
                    add(VscAlarmSchedule.fromJson(array.getJSONObject(index)))
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writeRecords(
        context: Context,
        records: List<Pair<String, VscAlarmSchedule>>
    ) {
        val array = JSONArray()
        records.forEach { (scope, schedule) ->
            array.put(schedule.toJson(scope))
        }
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(RECORDS_KEY, array.toString())
            .commit()
        // commit writes synchronously and reports whether it succeeded. A failure throws
        // IllegalStateException after the alarms have already been changed.
        if (!saved) {
            error("Exact alarm schedule could not be persisted.")
        }
    }
}

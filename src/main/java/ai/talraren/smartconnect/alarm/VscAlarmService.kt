/*
 * Runs a single ringing alarm as a foreground service, driven by start, stop and snooze intents. A
 * start intent stores the alarm's fields in the active* properties, shows an ongoing full-screen
 * notification, starts the ringer and may post a timeout. Every ending path goes through
 * stopAlarm, which silences the ringer, swaps the ringing notification for a completed one, tells
 * the alarm activity to close and clears the active key. Stop and snooze requests whose key
 * differs from the active key are ignored, so stale notification actions cannot end a newer alarm.
 */
package ai.talraren.smartconnect.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class VscAlarmService : Service() {
  /**
   * Main-thread handler that runs the duration timeout; stopPlayback removes the pending callback.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val ringer by lazy { VscAlarmRinger(this, "$packageName:vsc-alarm") }

  private var activeKey: String? = null
  private var activeScope: String? = null
  private var activeTitle = "Alarm"
  private var activeBody = "Smart Connect alarm"
  /**
   * Null means the alarm rings until stopped or snoozed, with no timeout and no ringer limit.
   */
  private var activeDurationSeconds: Int? = null
  /**
   * Kept within 1..180; start falls back to 10 and snooze keeps the previous value when the extra
   * is out of range.
   */
  private var activeSnoozeMinutes = 10
  private var timeout: Runnable? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      val key = intent.getStringExtra(VscAlarmReceiver.EXTRA_KEY)
      // A key that no longer matches, for example from an already replaced alarm, is dropped
      // without touching the current one.
      if (key != activeKey) return START_NOT_STICKY
      stopAlarm("stopped")
      stopSelf()
      return START_NOT_STICKY
    }

    if (intent?.action == ACTION_SNOOZE) {
      val key = intent.getStringExtra(VscAlarmReceiver.EXTRA_KEY)
      if (key != activeKey) return START_NOT_STICKY
      // The snooze intent may carry a new length; with no extra the current value is reused.
      intent.getIntExtra(
        VscAlarmReceiver.EXTRA_SNOOZE_MINUTES,
        activeSnoozeMinutes,
      ).let { minutes ->
        if (minutes in 1..180) activeSnoozeMinutes = minutes
      }
      // If scheduling the snooze throws, the alarm keeps ringing and the service stays up.
      if (snoozeActiveAlarm()) {
        stopAlarm("snoozed for ${durationText(activeSnoozeMinutes * 60)}")
        stopSelf()
      }
      return START_NOT_STICKY
    }

    if (intent?.action != ACTION_START) return START_NOT_STICKY
    val key = intent.getStringExtra(VscAlarmReceiver.EXTRA_KEY) ?: return START_NOT_STICKY
    val scope = intent.getStringExtra(VscAlarmReceiver.EXTRA_SCOPE)
      ?: return START_NOT_STICKY

    // Only one alarm rings at a time: a new start ends the previous one with a completed
    // notification first.
    if (activeKey != null) {
      stopAlarm("replaced by another alarm")
    }

    activeKey = key
    activeScope = scope
    activeTitle = intent.getStringExtra(VscAlarmReceiver.EXTRA_TITLE)
      ?.take(200) ?: "Alarm"
    activeBody = intent.getStringExtra(VscAlarmReceiver.EXTRA_BODY)
      ?.take(240) ?: "Smart Connect alarm"
    val requestedDuration = intent.getIntExtra(
      VscAlarmReceiver.EXTRA_DURATION_SECONDS,
      -1,
    )
    // Zero or negative, including the -1 default, turns into null, meaning no fixed duration.
    activeDurationSeconds = requestedDuration.takeIf { it > 0 }
    intent.getIntExtra(
      VscAlarmReceiver.EXTRA_SNOOZE_MINUTES,
      10,
    ).let { minutes ->
      activeSnoozeMinutes = if (minutes in 1..180) minutes
      else 10
    }

    createChannel()
    // Removes a completed notification left by an earlier run of the same key before it rings
    // again.
    getSystemService(NotificationManager::class.java)
      ?.cancel(completedNotificationId(key))
    // Must run promptly after a foreground-service start; the notification ID comes from the key,
    // so each alarm has its own.
    startForeground(ringingNotificationId(key), ringingNotification())
    // The ringer gets one extra minute beyond the alarm duration as a safety limit.
    ringer.start(activeDurationSeconds?.let { it * 1000L + 60000L })

    // For 30 seconds the timeout fires after 30000 ms, while the ringer's own limit is 90000 ms.
    activeDurationSeconds?.let { seconds ->
      timeout = Runnable {
        stopAlarm("ended after ${durationText(seconds)}")
        stopSelf()
      }.also { handler.postDelayed(it, seconds * 1000L) }
    }

    return START_NOT_STICKY
  }

  /**
   * Closes the alarm screen if the service dies while ringing, but posts no completed
   * notification.
   */
  override fun onDestroy() {
    activeKey?.let(::finishAlarmActivity)
    activeKey = null
    activeScope = null
    stopPlayback()
    super.onDestroy()
  }

  /**
   * Needs activeKey set, so it is only built after onStartCommand has stored the new alarm.
   */
  private fun ringingNotification(): Notification {
    val key = requireNotNull(activeKey)
    // Both actions broadcast to VscAlarmReceiver with the full alarm state; swiping the
    // notification away also sends the dismiss broadcast.
    val dismiss = actionPendingIntent(key, VscAlarmReceiver.ACTION_STOP, "dismiss")
    val snooze = actionPendingIntent(key, VscAlarmReceiver.ACTION_SNOOZE, "snooze")
    // Same intent and flags for tapping and for the full-screen launch, so both open one activity
    // instance.
    val open = PendingIntent.getActivity(
      this,
      notificationId("screen:$key"),
      alarmActivityIntent(),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      VscAlarmRinger.fullScreenActivityOptions(),
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(activeTitle)
      .setContentText(activeBody)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setDeleteIntent(dismiss)
      .setFullScreenIntent(open, true)
      .addAction(
        android.R.drawable.ic_lock_idle_alarm,
        "Snooze ${durationText(activeSnoozeMinutes * 60)}",
        snooze,
      )
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", dismiss)
      .setContentIntent(open)
      .build()
  }

  private fun actionPendingIntent(
    key: String,
    action: String,
    identity: String,
  ): PendingIntent {
    val intent = Intent(this, VscAlarmReceiver::class.java)
      .setAction(action)
      .setData(Uri.parse("vsc-alarm-action://$packageName/$identity/${Uri.encode(key)}"))
      .putExtra(VscAlarmReceiver.EXTRA_KEY, key)
      .putExtra(VscAlarmReceiver.EXTRA_SCOPE, activeScope)
      .putExtra(VscAlarmReceiver.EXTRA_TITLE, activeTitle)
      .putExtra(VscAlarmReceiver.EXTRA_BODY, activeBody)
      .putExtra(VscAlarmReceiver.EXTRA_DURATION_SECONDS, activeDurationSeconds ?: -1)
      .putExtra(VscAlarmReceiver.EXTRA_SNOOZE_MINUTES, activeSnoozeMinutes)
    return PendingIntent.getBroadcast(
      this,
      notificationId("$identity:$key"),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * Single-top and clear-top let an already open alarm screen receive the new extras instead of
   * stacking a second copy.
   */
  private fun alarmActivityIntent(): Intent =
    Intent(this, VscAlarmActivity::class.java)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
      .putExtra(VscAlarmReceiver.EXTRA_KEY, activeKey)
      .putExtra(VscAlarmReceiver.EXTRA_SCOPE, activeScope)
      .putExtra(VscAlarmReceiver.EXTRA_TITLE, activeTitle)
      .putExtra(VscAlarmReceiver.EXTRA_BODY, activeBody)
      .putExtra(VscAlarmReceiver.EXTRA_DURATION_SECONDS, activeDurationSeconds ?: -1)
      .putExtra(VscAlarmReceiver.EXTRA_SNOOZE_MINUTES, activeSnoozeMinutes)

  /**
   * Auto-cancelling summary shown after the alarm ends; reason completes "Alarm …", e.g. "Alarm
   * snoozed for 10 minutes".
   */
  private fun completedNotification(reason: String): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(activeTitle)
      .setContentText("Alarm $reason")
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .build()

  /**
   * Does nothing when no alarm is active, so repeated calls from timeout, stop and replace are
   * harmless.
   */
  private fun stopAlarm(reason: String) {
    val key = activeKey ?: return
    stopPlayback()
    // Removes the ringing notification before posting the completed one under a separate ID.
    stopForeground(STOP_FOREGROUND_REMOVE)
    getSystemService(NotificationManager::class.java)
      ?.notify(completedNotificationId(key), completedNotification(reason))
    // Uses the local key copy because activeKey is cleared just below.
    finishAlarmActivity(key)
    activeKey = null
    activeScope = null
  }

  private fun snoozeActiveAlarm(): Boolean {
    val key = activeKey ?: return false
    val scope = activeScope ?: return false
    // With 10 minutes, the trigger is now plus 600000 ms.
    val triggerAtMillis =
      System.currentTimeMillis() + activeSnoozeMinutes * 60000L
    // Any exception from the scheduler becomes false instead of crashing the service.
    return runCatching {
      VscAlarmScheduler.snooze(
        this,
        scope,
        VscAlarmSchedule(
          key = key,
          title = activeTitle,
          body = activeBody,
          durationSeconds = activeDurationSeconds,
          fireAtEpochMillis = triggerAtMillis,
          snoozeMinutes = activeSnoozeMinutes,
        ),
      )
    }.isSuccess
  }

  /**
   * Package-scoped broadcast carrying the key, so the alarm screen can tell whether it belongs to
   * this alarm.
   */
  private fun finishAlarmActivity(key: String) {
    sendBroadcast(
      Intent(ACTION_FINISH_UI)
        .setPackage(packageName)
        .putExtra(VscAlarmReceiver.EXTRA_KEY, key),
    )
  }

  /**
   * Cancels the timeout first so it cannot fire after the alarm has already ended.
   */
  private fun stopPlayback() {
    timeout?.let(handler::removeCallbacks)
    timeout = null
    ringer.stop()
  }

  /**
   * Called on every start; recreating an existing channel ID is allowed and leaves user-changed
   * settings in place.
   */
  private fun createChannel() {
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        "Alarms",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Alarms that you schedule in Smart Connect"
        enableVibration(true)
        vibrationPattern = VscAlarmRinger.VIBRATION_PATTERN
        // The channel has no sound of its own; audio comes only from the ringer.
        setSound(null, null)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
      },
    )
  }

  /**
   * Rounds down to whole minutes: 600 gives "10 minutes", 90 gives "1 minute", 30 gives "0
   * minutes".
   */
  private fun durationText(seconds: Int): String {
    val minutes = seconds / 60
    return if (minutes == 1) "1 minute" else "$minutes minutes"
  }

  /**
   * Masks off the sign bit so IDs stay non-negative; a hash of -5 becomes 2147483643.
   */
  private fun notificationId(value: String): Int =
    value.hashCode() and 0x7fffffff
  private fun completedNotificationId(key: String): Int = notificationId("completed:$key")
  private fun ringingNotificationId(key: String): Int = notificationId("ringing:$key")

  companion object {
    const val ACTION_START = "ai.talraren.smartconnect.alarm.START"
    const val ACTION_STOP = "ai.talraren.smartconnect.alarm.STOP_SERVICE"
    const val ACTION_SNOOZE = "ai.talraren.smartconnect.alarm.SNOOZE_SERVICE"
    const val ACTION_FINISH_UI = "ai.talraren.smartconnect.alarm.FINISH_UI"
    private const val CHANNEL_ID = "vsc-alarms-v2"
  }
}

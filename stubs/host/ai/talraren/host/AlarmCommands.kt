/*
 * The start's host lines for alarms and notifications: `alarms`, `notifications`,
 * `tap <notification id> [action title]`, `swipe <notification id>`, `reboot` and
 * `permission <name> on|off`. It also plays two parts of Android that these need: at start every
 * permission the manifest asks for is granted, as a user who accepted each prompt, and a posted
 * notification's full-screen intent is sent once while the full-screen grant is on, as Android
 * does for an alarm on a phone that is locked or idle.
 */
package ai.talraren.host

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.IdentityHashMap

fun Device.installAlarmCommands() {
  val notifications = app.getSystemService(NotificationManager::class.java)!!
  val alarmManager = app.getSystemService(AlarmManager::class.java)!!

  fun setPermission(name: String, on: Boolean) {
    if (on) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
    // Special accesses and the notification switch follow their permission, as on Android 14.
    when (name) {
      "android.permission.POST_NOTIFICATIONS" -> shadowOf(notifications).setNotificationsEnabled(on)
      "android.permission.SCHEDULE_EXACT_ALARM" -> ShadowAlarmManager.setCanScheduleExactAlarms(on)
      "android.permission.USE_FULL_SCREEN_INTENT" -> FullScreenIntentStandIn.granted = on
      "android.permission.ACCESS_NOTIFICATION_POLICY" -> shadowOf(notifications).setNotificationPolicyAccessGranted(on)
    }
  }
  app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    .requestedPermissions.orEmpty().forEach { setPermission(it, true) }

  val launched = IdentityHashMap<Notification, Unit>()
  settlers += {
    shadowOf(notifications).allNotifications.filter { launched.put(it, Unit) == null }.any { notification ->
      val screen = notification.fullScreenIntent?.takeIf { FullScreenIntentStandIn.granted }
      screen?.send()
      screen != null
    }
  }

  fun posted(id: Int) = shadowOf(notifications).activeNotifications.firstOrNull { it.id == id }
    ?: error("No notification $id is posted.")

  // Moves the clock to the alarm due first, as the phone would by waiting, and delivers it.
  command("alarms") {
    val shadow = shadowOf(alarmManager)
    fun wallTime(alarm: ShadowAlarmManager.ScheduledAlarm) =
      if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) alarm.triggerAtTime
      else System.currentTimeMillis() + alarm.triggerAtTime - SystemClock.elapsedRealtime()
    val next = shadow.scheduledAlarms.minByOrNull(::wallTime) ?: return@command print("alarm none scheduled")
    val wait = (wallTime(next) - System.currentTimeMillis()).coerceAtLeast(0)
    advance(wait)
    val intent = next.operation?.let { shadowOf(it).savedIntent }
    shadow.fireAlarm(next)
    print("alarm ${intent?.action} ${intent?.data ?: ""} after ${wait / 1000} s".trimEnd())
  }

  command("notifications") {
    val active = shadowOf(notifications).activeNotifications.sortedBy { it.postTime }
    if (active.isEmpty()) print("notification none")
    for (posted in active) {
      val extras = posted.notification.extras
      val actions = posted.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
      print(
        "notification ${posted.id} ${posted.notification.channelId} " +
          "${JSONObject.quote(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")} " +
          "${JSONObject.quote(extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")}$actions",
      )
    }
  }

  // A press on the notification, or on the first action whose title starts with the given words.
  command("tap") { rest ->
    val id = rest.trim().substringBefore(' ').toInt()
    val title = rest.trim().substringAfter(' ', "").trim()
    val notification = posted(id).notification
    val intent = if (title.isEmpty()) {
      notification.contentIntent ?: error("Notification $id has no content intent.")
    } else {
      notification.actions.orEmpty().firstOrNull { it.title.startsWith(title) }?.actionIntent
        ?: error("Notification $id has no action $title.")
    }
    intent.send()
    print("tapped $id ${title.ifEmpty { "content" }}")
  }

  // The user swipes the notification away: it goes, and its delete intent is sent.
  command("swipe") { rest ->
    val posted = posted(rest.trim().toInt())
    notifications.cancel(posted.tag, posted.id)
    posted.notification.deleteIntent?.send()
    print("swiped ${posted.id}")
  }

  // A reboot clears the alarms, the notifications and the running services; then the boot
  // broadcast reaches the app.
  command("reboot") {
    val shadow = shadowOf(alarmManager)
    shadow.scheduledAlarms.forEach { alarm -> alarm.operation?.let(alarmManager::cancel) }
    notifications.cancelAll()
    services.values.toList().forEach { it.destroy() }
    services.clear()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    print("rebooted")
  }

  command("permission") { rest ->
    val (name, state) = rest.trim().split(Regex("\\s+")).takeIf { it.size == 2 && it[1] in setOf("on", "off") }
      ?: error("permission takes a name and on or off.")
    val permission = if ('.' in name) name else "android.permission.$name"
    setPermission(permission, state == "on")
    print("permission $permission $state")
  }
}

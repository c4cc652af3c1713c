/*
 * Stand-in for two of the device's special app accesses that Robolectric does not model, as
 * shadows on top of its own: Android 12+ refuses setAlarmClock with SecurityException when the app
 * may not schedule exact alarms, and Android 14+ answers canUseFullScreenIntent from the user's
 * full-screen grant. The host's `permission` line turns each on or off;
 * src/test/resources/robolectric.properties installs the shadows.
 */
package ai.talraren.host

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNotificationManager

@Implements(AlarmManager::class)
class ExactAlarmStandIn : ShadowAlarmManager() {
  @Implementation
  override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent) {
    if (!canScheduleExactAlarms()) throw SecurityException("Caller needs SCHEDULE_EXACT_ALARM to set an alarm clock.")
    super.setAlarmClock(info, operation)
  }
}

@Implements(NotificationManager::class)
class FullScreenIntentStandIn : ShadowNotificationManager() {
  @Implementation
  protected fun canUseFullScreenIntent(): Boolean = granted

  companion object {
    /** Set by the host at each start (and by `permission USE_FULL_SCREEN_INTENT`). */
    @JvmStatic var granted = false
  }
}

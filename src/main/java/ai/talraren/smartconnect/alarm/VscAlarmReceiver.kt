/*
 * Relays alarm broadcasts to VscAlarmService with all their extras. A fire broadcast must carry
 * both key and scope; it clears the delivered record for that pair and then starts the service in
 * the foreground. Snooze and stop broadcasts, sent from VscAlarmActivity, are mapped to the
 * service's own snooze and stop actions. A retry alarm tries unscheduled plans again, and the boot
 * broadcast restores the alarms that a reboot cleared.
 */
package ai.talraren.smartconnect.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class VscAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      ACTION_FIRE -> {
        // A fire broadcast missing its key or scope is dropped silently.
        val key = intent.getStringExtra(EXTRA_KEY) ?: return
        val scope = intent.getStringExtra(EXTRA_SCOPE) ?: return
        // Removes the delivered entry for this scope and key before the service starts.
        VscAlarmScheduler.removeDelivered(context, scope, key)
        // A foreground start lets the service begin from a background alarm broadcast; Android
        // requires it to call startForeground shortly after.
        ContextCompat.startForegroundService(
          context,
          Intent(context, VscAlarmService::class.java)
            .setAction(VscAlarmService.ACTION_START)
            .putExtras(intent)
        )
      }
      // A plan that could not be scheduled is tried again, with every other one still waiting.
      ACTION_RETRY -> VscAlarmReconciliation.retryAll(context)
      // Alarms do not outlive a reboot: the stored ones still due are registered again.
      Intent.ACTION_BOOT_COMPLETED -> {
        VscAlarmScheduler.restore(context)
        VscAlarmReconciliation.retryAll(context)
      }
      // Uses a plain start, not a foreground start, for snooze and stop.
      ACTION_SNOOZE, ACTION_STOP -> context.startService(
        Intent(context, VscAlarmService::class.java)
          .setAction(if (intent.action == ACTION_SNOOZE) VscAlarmService.ACTION_SNOOZE else VscAlarmService.ACTION_STOP)
          .putExtras(intent)
      )
    }
  }

  /**
   * Action and extra names shared by the receiver, the alarm screen and the service intents.
   */
  companion object {
    const val ACTION_FIRE = "ai.talraren.smartconnect.alarm.FIRE"
    const val ACTION_STOP = "ai.talraren.smartconnect.alarm.STOP"
    const val ACTION_SNOOZE = "ai.talraren.smartconnect.alarm.SNOOZE"
    const val ACTION_RETRY = "ai.talraren.smartconnect.alarm.RETRY"
    const val EXTRA_KEY = "vscAlarmKey"
    const val EXTRA_SCOPE = "vscAlarmScope"
    const val EXTRA_TITLE = "vscAlarmTitle"
    const val EXTRA_BODY = "vscAlarmBody"
    const val EXTRA_DURATION_SECONDS = "vscAlarmDurationSeconds"
    const val EXTRA_SNOOZE_MINUTES = "vscAlarmSnoozeMinutes"
  }
}

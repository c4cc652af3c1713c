package ai.talraren.smartconnect.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The emergency notice's delete intent: swiping the notice away stops the ring as DISMISSED,
 * which is not remembered, queues no acknowledgement and records no open.
 */
class VscEmergencyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != VscEmergencyRing.ACTION_DISMISSED) return
        val notificationId = VscEmergencyRing.validId(intent.getStringExtra(VscEmergencyRing.EXTRA_ID)) ?: return
        VscEmergencyRing.stop(context, notificationId, VscEmergencyRingPlan.StopReason.DISMISSED)
    }
}

package ai.talraren.smartconnect.alarm

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * The ring itself: one instance, one loop, at most one emergency.
 *
 * A newer emergency **replaces** the running one rather than joining it;
 * the older one's notice and UI are closed on the spot.
 *
 * It owns the sound loop via [VscAlarmRinger], the foreground state, the
 * raised alarm volume and the auto-stop deadline.
 */
class VscEmergencyRingService : Service() {

    /**
     * Posted timeouts and stops from other threads run on the main thread, where the ring state is
     * changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ringer: VscAlarmRinger by lazy {
        VscAlarmRinger(this, "${packageName}:vsc-emergency")
    }

    @Volatile
    private var activeRing: VscEmergencyRingPlan.Ringing? = null
    private var timeout: Runnable? = null

    /** The latest start id, which a stopped ring hands to `stopSelf`. */
    private var lastStartId: Int = 0

    override fun onCreate() {
        super.onCreate()
        // This is cleared in onDestroy only while it still points here.
        current = this
        // Give back a volume boost left behind by an earlier process.
        VscEmergencyVolume.recoverIfIdle(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        VscEmergencyVolume.recoverIfIdle(this)

        when (intent?.action) {
            ACTION_RING -> {
                // The stored ring is what should be ringing now, and
                // when it ends.
                val persisted = VscEmergencyRingStore.ringing(this)

                // Without a stored ring, the one already running keeps
                // the foreground notice.
                val timeline = persisted ?: activeRing

                val foreground = if (timeline != null) {
                    enterForeground(timeline)
                } else {
                    // Foreground is entered first, always, so that the
                    // service honours the start it was given whatever
                    // the store turned out to hold.
                    enterForeground(VscEmergencyRing.NOTIFICATION_ID, VscEmergencyRing.placeholderNotification(this))
                }
                if (!foreground) {
                    // Fall back to a plain notice; if even that cannot
                    // be posted, the stored ring is dropped.
                    persisted?.let {
                        if (!VscEmergencyRing.postFallback(this, it)) {
                            VscEmergencyRingStore.forget(this, it.notificationId)
                        }
                    }
                    // A ring that is already running keeps the service alive even when this start
                    // could not enter the foreground.
                    if (activeRing == null) stopSelf(startId)
                    return START_NOT_STICKY
                }
                // Nothing stored to ring: a running ring carries on,
                // otherwise the service leaves.
                if (persisted == null) {
                    if (activeRing == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf(startId)
                    }
                    return START_NOT_STICKY
                }
                val previous = activeRing
                activeRing = persisted
                // Only a different emergency closes the old notice and UI. A repeat of the same id
                // keeps them.
                if (previous != null && previous.notificationId != persisted.notificationId) {
                    VscEmergencyRing.cancelNotice(this, previous.notificationId)
                    VscEmergencyRing.finishUi(this, previous.notificationId)
                }

                // A repeat of the ring already running leaves the sound
                // alone, so duplicate deliveries are harmless.
                if (previous?.notificationId != persisted.notificationId || !ringer.isRinging) {
                    raiseAlarmVolume()
                    // Run time is the remaining ring time plus 60 s of slack. For example, a ring
                    // ending in 120 000 ms runs for 180 000 ms.
                    ringer.start(persisted.endsAtEpochMs - System.currentTimeMillis() + WAKE_LOCK_SLACK_MS)
                }
                // This is rescheduled on every ring start, so only the latest deadline is pending.
                scheduleTimeout(persisted)
            }

            else -> if (activeRing == null) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        // This matches stopRing's teardown but does not call stopSelf, because the service is
        // already ending.
        ringer.stop()
        restoreAlarmVolume()
        // Closing the full-screen UI here covers every way the service ends.
        activeRing?.let { VscEmergencyRing.finishUi(this, it.notificationId) }
        activeRing = null
        if (current === this) current = null
        super.onDestroy()
    }

    /*
     * In the foreground
     */
    private fun enterForeground(ring: VscEmergencyRingPlan.Ringing): Boolean =
        enterForeground(
            VscEmergencyRingPlan.notificationIdFor(ring.notificationId),
            VscEmergencyRing.notification(this, ring, false),
        )

    private fun enterForeground(id: Int, notification: Notification): Boolean = try {
        startForeground(id, notification)
        true
    } catch (exception: RuntimeException) {
        // Only the exception class is logged. Returning false sends the caller to the fallback
        // notice.
        Log.w(TAG, "startForeground refused: ${exception.javaClass.simpleName}")
        false
    }

    /*
     * The Deadline
     */
    private fun scheduleTimeout(ring: VscEmergencyRingPlan.Ringing) {
        timeout?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            // The device ends the ring at its deadline.
            VscEmergencyRing.stop(this, ring.notificationId, VscEmergencyRingPlan.StopReason.TIMED_OUT)
        }
        // A deadline already in the past fires at once instead of being skipped.
        handler.postDelayed(runnable, (ring.endsAtEpochMs - System.currentTimeMillis()).coerceAtLeast(0))
        timeout = runnable
    }

    private fun stopRing(notificationId: String, reason: VscEmergencyRingPlan.StopReason) {
        val ring = activeRing
        // Only the emergency that is ringing may be stopped.
        if (ring == null || ring.notificationId != notificationId) return
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        ringer.stop()
        restoreAlarmVolume()
        activeRing = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        VscEmergencyRing.finishUi(this, notificationId)
        Log.i(TAG, "ring stopped: ${reason.wire}")
        // stopSelf with the latest recorded start id. Under Android's rules, a start delivered
        // after that id keeps the service running.
        stopSelf(lastStartId)
    }

    private fun raiseAlarmVolume() {
        // The volume is raised at most once until restored. A replacing emergency reuses the boost
        // already in place.
        if (raisedHere) return
        raisedHere = VscEmergencyVolume.raise(
            this,
            VscEmergencyRingStore.config(this).minimumAlarmVolumePercent,
        )
    }

    private fun restoreAlarmVolume() {
        if (!raisedHere) return
        // The flag is cleared before restoring, so a repeat call does nothing.
        raisedHere = false
        VscEmergencyVolume.restore(this)
    }

    // Whether this service raised the alarm volume; read from other threads.
    @Volatile
    private var raisedHere: Boolean = false

    companion object {
        const val ACTION_RING =
            "ai.talraren.smartconnect.alarm.EMERGENCY_RING"

        private const val TAG = "VscEmergencyRing"

        // Extra time the ringer may run past the ring's end.
        private const val WAKE_LOCK_SLACK_MS = 60_000L

        // The running instance, read from any thread.
        @Volatile
        private var current: VscEmergencyRingService? = null

        fun ringIntent(context: Context, notificationId: String): Intent = Intent(context, VscEmergencyRingService::class.java)
            .setAction(ACTION_RING)
            .putExtra(VscEmergencyRing.EXTRA_ID, notificationId)

        /**
         * Whether the running service raised the alarm volume for a ring
         * it is still holding.
         */
        fun raisedVolumeHere(): Boolean {
            val service = current
            // Reports true only while both the boost and a held ring are present.
            return service != null && service.raisedHere && service.activeRing != null
        }

        /**
         * Silence this process's ring if it is the given emergency. The
         * stop runs on the main thread, posted there when called from
         * elsewhere.
         *
         * @return whether this process was ringing that emergency
         */
        fun stopIfRinging(notificationId: String, reason: VscEmergencyRingPlan.StopReason): Boolean {
            val service = current ?: return false
            // This is read before the stop, which may be posted and run later. The result reflects
            // what was ringing at call time.
            val holds = service.activeRing?.notificationId == notificationId
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.stopRing(notificationId, reason)
            } else {
                service.handler.post { service.stopRing(notificationId, reason) }
            }
            return holds
        }
    }
}

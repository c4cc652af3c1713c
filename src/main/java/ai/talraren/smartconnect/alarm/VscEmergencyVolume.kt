package ai.talraren.smartconnect.alarm

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Raises the alarm stream volume for a ring and restores it afterwards.
 */
internal object VscEmergencyVolume {

    private const val TAG = "VscEmergencyRing"

    // The raise and the restore are mutually exclusive: the record is read, compared and cleared
    // as one step.
    private val lock = Any()

    /**
     * Raises the alarm stream to the plan's floor, recording the original first. Raises only if
     * no volume is recorded after recovery. Returns whether the volume was raised.
     */
    fun raise(context: Context, minimumPercent: Int): Boolean {
        synchronized(lock) {
            // Without an AudioManager nothing is recorded and nothing is raised.
            val audio = context.getSystemService(AudioManager::class.java) ?: return false
            return try {
                // Recover any record left from an earlier raise first, so a left-over raise is not
                // taken as the user's volume.
                recoverLocked(context, audio, raiseRunningHere = false)
                // A record the plan kept during recovery blocks a second raise, so its original
                // volume is never overwritten.
                if (VscEmergencyRingStore.savedVolume(context) != null) return false
                val current = audio.getStreamVolume(AudioManager.STREAM_ALARM)
                val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // A null floor means no raise, and nothing is recorded.
                val raisedTo = VscEmergencyRingPlan.alarmVolumeFloor(current, maximum, minimumPercent)
                    ?: return false
                // Record the original BEFORE the volume moves, so a process that dies in between
                // leaves a record that can be acted on.
                if (!VscEmergencyRingStore.saveVolume(
                        context,
                        VscEmergencyRingPlan.SavedVolume(original = current, raisedTo = raisedTo),
                    )
                ) {
                    return false
                }
                try {
                    // Flags 0: no volume panel and no feedback sound.
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, raisedTo, 0)
                    true
                } catch (e: RuntimeException) {
                    // The volume never moved, so the record goes. Otherwise a later recovery would
                    // act on a raise that never happened.
                    VscEmergencyRingStore.clearSavedVolume(context)
                    // Only the exception type is logged.
                    Log.w(TAG, "alarm volume not raised: ${e.javaClass.simpleName}")
                    false
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "alarm volume not raised: ${e.javaClass.simpleName}")
                false
            }
        }
    }

    /**
     * Undoes a recorded raise as if no raise were running here.
     */
    fun restore(context: Context) {
        synchronized(lock) {
            val audio = context.getSystemService(AudioManager::class.java) ?: return
            recoverLocked(context, audio, raiseRunningHere = false)
        }
    }

    /**
     * Recovers a recorded raise, telling the plan whether a raise is running in this process.
     */
    fun recoverIfIdle(context: Context) {
        synchronized(lock) {
            val audio = context.getSystemService(AudioManager::class.java) ?: return
            // The ring service reports whether it raised the volume in this process.
            recoverLocked(context, audio, raiseRunningHere = VscEmergencyRingService.raisedVolumeHere())
        }
    }

    /**
     * Only ever called with the lock held.
     */
    private fun recoverLocked(context: Context, audio: AudioManager, raiseRunningHere: Boolean) {
        try {
            val saved = VscEmergencyRingStore.savedVolume(context) ?: return
            // The plan decides what to set the stream to, if anything, and whether the record goes.
            val recovery = VscEmergencyRingPlan.volumeRecovery(
                saved = saved,
                raiseRunningHere = raiseRunningHere,
                currentNow = audio.getStreamVolume(AudioManager.STREAM_ALARM),
            )
            // A null setTo leaves the stream alone.
            recovery.setTo?.let { audio.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) }
            // A kept record is looked at again on the next raise, restore or recovery.
            if (recovery.clear) VscEmergencyRingStore.clearSavedVolume(context)
        } catch (e: RuntimeException) {
            Log.w(TAG, "alarm volume not restored: ${e.javaClass.simpleName}")
        }
    }
}

/*
 * Plays a looping alarm sound and a repeating vibration while holding a partial wake lock, and
 * builds the activity options used to launch a full-screen alarm. start first calls stop, then
 * adds this instance to a set of active ringers shared by all instances, acquires the wake lock,
 * starts playback and starts vibration. stop releases the player and removes the instance from the
 * set. It then cancels the device vibrator, restarts vibration for the first ringer still active,
 * and releases the wake lock. Every access to the shared set synchronizes on the set itself.
 */
package ai.talraren.smartconnect.alarm

import android.app.ActivityOptions
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class VscAlarmRinger(
  private val context: Context,
  private val wakeLockTag: String,
) {
  private var mediaPlayer: MediaPlayer? = null
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * This reads the shared set rather than the player, so it stays true between start and stop even
   * when playback failed.
   */
  val isRinging: Boolean
    get() = synchronized(active) { active.contains(this) }

  fun start(wakeLockMs: Long?) {
    // Stopping first means a repeated start releases the previous player and wake lock instead of
    // leaking them.
    stop()
    synchronized(active) { active.add(this) }
    acquireWakeLock(wakeLockMs)
    // Playback errors are swallowed, so vibration still starts when the sound cannot play.
    runCatching { startPlayback() }
    startVibration()
  }

  fun stop() {
    runCatching { mediaPlayer?.stop() }
    mediaPlayer?.release()
    mediaPlayer = null
    val remaining = synchronized(active) {
      active.remove(this)
      active.toList()
    }
    vibrator()?.cancel()
    // The vibrator is shared, so hand it back to another ringer that is still active.
    remaining.firstOrNull()?.startVibration()
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
  }

  private fun startPlayback() {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    // Stored before it is prepared, so that stop releases a player whose preparation threw.
    MediaPlayer().also { mediaPlayer = it }.apply {
      setAudioAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_ALARM)
          .build(),
      )
      setDataSource(context, uri)
      isLooping = true
      prepare()
      start()
    }
  }

  private fun startVibration() {
    val controller = vibrator()
    // On API 26 and later, VibrationEffect is used, and repeat index 0 loops the whole pattern
    // until cancel is called.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      controller?.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0))
    } else {
      @Suppress("DEPRECATION")
      controller?.vibrate(VIBRATION_PATTERN, 0)
    }
  }

  private fun vibrator(): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

  private fun acquireWakeLock(timeoutMs: Long?) {
    val powerManager = context.getSystemService(PowerManager::class.java) ?: return
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag).apply {
      // With a null timeout, the lock is held until stop releases it.
      if (timeoutMs == null) acquire() else acquire(timeoutMs)
    }
  }

  companion object {
    /**
     * The pattern is a 0 ms delay, 500 ms on and 500 ms off, repeated from index 0.
     */
    val VIBRATION_PATTERN = longArrayOf(0, 500, 500)
    /**
     * The set keeps insertion order, so stop hands vibration to the earliest started ringer that
     * is still active.
     */
    private val active = linkedSetOf<VscAlarmRinger>()

    fun fullScreenActivityOptions(): Bundle? {
      // Below API 34, no options are built and callers receive null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
      return ActivityOptions.makeBasic()
        .apply {
          setPendingIntentCreatorBackgroundActivityStartMode(
            if (Build.VERSION.SDK_INT >= 36)
              3
            else
              ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
          )
        }
        .toBundle()
    }
  }
}

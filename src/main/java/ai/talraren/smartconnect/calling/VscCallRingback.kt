package ai.talraren.smartconnect.calling

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Ringback — the caller-side tone played while an outgoing call rings. Plays through
 * `ToneGenerator`.
 *
 * This object binds [VscRingback] to real `ToneGenerator`s and a main-thread `Handler`;
 * the policy decisions live in `VscRingbackPlan`.
 */
object VscCallRingback {
  /**
   * Written by start() and read from the ringback callbacks, so it must be visible across threads.
   */
  @Volatile private var audioManager: AudioManager? = null
  private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

  private val ringback: VscRingback by lazy {
    VscRingback(
      createTone = {
        // Supervisory ringtone on the voice-call stream.
        val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, VscRingbackPlan.TONE_VOLUME)
        object : VscRingback.Tone {
          override fun start(): Boolean = generator.startTone(ToneGenerator.TONE_SUP_RINGTONE)
          override fun stop() {
            generator.stopTone()
          }
          override fun release() {
            generator.release()
          }
        }
      },
      schedule = { delayMs, action ->
        val runnable = Runnable { action() }
        handler.postDelayed(runnable, delayMs)
        VscRingback.Cancellable { handler.removeCallbacks(runnable) }
      },
      now = { SystemClock.elapsedRealtime() },
      inCellularCall = {
        audioManager?.let { VscRingbackPlan.cellularCall(it.mode) } ?: false
      },
      watchCellular = ::watchMode,
    )
  }

  /**
   * Starts ringback for [callId] and returns the result of [VscRingback.start].
   */
  fun start(context: Context, callId: String): String {
    // Cached once from the application context, and later contexts are ignored. A failed cast
    // leaves it null, which turns off the cellular-call check and mode watching.
    if (audioManager == null) {
      audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }
    return ringback.start(callId)
  }

  fun stop(callId: String): Boolean = ringback.stop(callId)

  /** Stops whatever is ringing, without needing a call id. */
  fun stopAny() {
    ringback.stopAny()
  }

  /**
   * Watches audio mode changes (API 31+) and calls [onCellularCall] when the new mode
   * indicates a cellular call.
   */
  private fun watchMode(onCellularCall: () -> Unit): VscRingback.Cancellable? {
    val manager = audioManager ?: return null
    // OnModeChangedListener exists only from API 31. Returning null means no watch is installed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    val listener =
      AudioManager.OnModeChangedListener { mode ->
        if (VscRingbackPlan.cellularCall(mode)) onCellularCall()
      }
    // Mode callbacks are posted to the main looper, the same thread that runs scheduled ringback
    // actions.
    manager.addOnModeChangedListener({ runnable -> handler.post(runnable) }, listener)
    return VscRingback.Cancellable { manager.removeOnModeChangedListener(listener) }
  }
}

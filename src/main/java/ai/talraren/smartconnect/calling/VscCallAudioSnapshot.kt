/*
 * Reads the device's audio state for a call into a map: always the platform, and with an
 * AudioManager also the mode as a word, speakerphone, mute and Bluetooth SCO flags, and whether
 * the call service's microphone runs.
 */
package ai.talraren.smartconnect.calling

import android.content.Context
import android.media.AudioManager

/** The device's audio state as a call sees it. */
internal object VscCallAudioSnapshot {
  @Suppress("DEPRECATION")
  fun current(context: Context): Map<String, Any?> {
    // Without an AudioManager the map holds only the platform entry.
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return mapOf("platform" to "android")
    return mapOf(
      "platform" to "android",
      "mode" to when (audio.mode) {
        // Any mode not listed here, MODE_NORMAL included, reads as "normal".
        AudioManager.MODE_RINGTONE -> "ringtone"
        AudioManager.MODE_IN_CALL -> "in-call"
        AudioManager.MODE_IN_COMMUNICATION -> "in-communication"
        AudioManager.MODE_CALL_SCREENING -> "call-screening"
        else -> "normal"
      },
      "speakerphone" to audio.isSpeakerphoneOn,
      "microphoneMuted" to audio.isMicrophoneMute,
      "bluetoothSco" to audio.isBluetoothScoOn,
      "callServiceMicrophone" to VscCallServiceState.microphoneRunning(),
    )
  }
}

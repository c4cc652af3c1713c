package ai.talraren.smartconnect.calling

import android.media.AudioManager

/**
 * Pure audio decisions for a call: the words for Telecom's call state and endpoint types, the
 * endpoint a request picks, and the stream the volume keys drive.
 */
internal object VscCallAudioPlan {
  // CallEndpointCompat.TYPE_* values.
  private const val EARPIECE = 1
  private const val BLUETOOTH = 2
  private const val WIRED_HEADSET = 3
  private const val SPEAKER = 4
  private const val STREAMING = 5

  /** "none" without a registered call, else ringing, active or inactive. */
  fun telecomState(registered: Boolean, incoming: Boolean, answered: Boolean, active: Boolean): String = when {
    !registered -> "none"
    active -> "active"
    incoming && !answered -> "ringing"
    else -> "inactive"
  }

  fun endpointKind(type: Int): String = when (type) {
    EARPIECE -> "earpiece"
    BLUETOOTH -> "bluetooth"
    WIRED_HEADSET -> "headset"
    SPEAKER -> "speaker"
    STREAMING -> "streaming"
    else -> "unknown"
  }

  /** Each kind's device name, the current endpoint's name for its kind first. */
  fun endpointNames(available: List<Pair<Int, String>>, currentType: Int?, currentName: String?): Map<String, String> {
    val names = LinkedHashMap<String, String>()
    if (currentType != null && currentName != null) names[endpointKind(currentType)] = currentName
    for ((type, name) in available) names.putIfAbsent(endpointKind(type), name)
    return names
  }

  /** The call's stream while a call is live, else the platform's default choice. */
  fun volumeStream(live: Boolean): Int =
    if (live) AudioManager.STREAM_VOICE_CALL else AudioManager.USE_DEFAULT_STREAM_TYPE

  /** An incoming call that is not answered yet becomes active by answering it. */
  fun activateByAnswering(incoming: Boolean, answered: Boolean): Boolean = incoming && !answered

  /**
   * The endpoint type for a request among the available [types], or null when none fits.
   * "listening" is the most private one there: Bluetooth, then a wired headset, then the earpiece.
   */
  fun chooseEndpoint(types: List<Int>, requested: String): Int? {
    val wanted = when (requested) {
      "speaker" -> listOf(SPEAKER)
      "earpiece" -> listOf(EARPIECE)
      "bluetooth" -> listOf(BLUETOOTH)
      "headset" -> listOf(WIRED_HEADSET)
      "listening" -> listOf(BLUETOOTH, WIRED_HEADSET, EARPIECE)
      else -> emptyList()
    }
    return wanted.firstOrNull { it in types }
  }
}

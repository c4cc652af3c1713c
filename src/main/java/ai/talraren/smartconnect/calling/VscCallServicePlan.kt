package ai.talraren.smartconnect.calling

/**
 * The foreground service types to request, most capable first, based on the SDK level,
 * whether the call is a video call, and which permissions the user has granted.
 *
 * Pure decisions only, so they can be unit-tested.
 */
object VscCallServicePlan {
  private const val SDK_Q = 29 // ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
  private const val SDK_R = 30 // ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE/CAMERA

  /** The `ServiceInfo.FOREGROUND_SERVICE_TYPE_*` constant values these decisions carry. */
  const val TYPE_NONE = 0
  const val TYPE_PHONE_CALL = 4
  const val TYPE_MICROPHONE = 128
  const val TYPE_CAMERA = 64

  /** Which optional grants the user has — camera is only ever wanted on a video call. */
  data class Grants(val recordAudio: Boolean, val camera: Boolean, val manageOwnCalls: Boolean)

  /**
   * Every type worth requesting, most capable first; the caller takes the first one
   * the OS accepts. Below API 29 there's no typed start at all; API 29 has one shape.
   * If no grant yields a type, the single candidate is [TYPE_NONE].
   */
  fun candidates(sdkInt: Int, video: Boolean, grants: Grants): List<Int> {
    if (sdkInt < SDK_Q) return listOf(TYPE_NONE)
    val phone = if (grants.manageOwnCalls) TYPE_PHONE_CALL else TYPE_NONE
    /**
     * API 29 gives a single candidate: phone call when manageOwnCalls is granted, otherwise
     * TYPE_NONE.
     */
    if (sdkInt < SDK_R) return listOf(phone.takeIf { it != TYPE_NONE } ?: TYPE_NONE)
    val mic = if (grants.recordAudio) TYPE_MICROPHONE else TYPE_NONE
    val cam = if (video && grants.camera) TYPE_CAMERA else TYPE_NONE
    // Most capable shape first, then narrower fallbacks.
    val shapes = listOf(cam or mic or phone, mic or phone, mic, phone)
    /**
     * Example: a video call with every grant gives [196, 132, 128, 4]. Duplicate shapes collapse,
     * so a video call without the microphone grant gives [68, 4].
     */
    return shapes.filter { it != TYPE_NONE }.distinct().takeIf { it.isNotEmpty() } ?: listOf(
      TYPE_NONE,
    )
  }

  /** The Android names for a type bitmask. */
  fun typeNames(mask: Int): List<String> = buildList {
    // Each bit is checked separately, so a combined mask such as 196 yields all three names.
    if (mask and TYPE_PHONE_CALL != 0) add("phoneCall")
    if (mask and TYPE_MICROPHONE != 0) add("microphone")
    if (mask and TYPE_CAMERA != 0) add("camera")
  }
}

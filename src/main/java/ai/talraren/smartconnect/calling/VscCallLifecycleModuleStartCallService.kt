/*
 * Starts or reuses the call foreground service and returns the service's state snapshot. After
 * checking its arguments, it records the call id on the module. It restarts the service only when
 * the service is not running for this call, a video call lacks the camera type, or the Wi-Fi lock
 * plan needs a restart. It then waits for the service to settle, bounded by a timeout, before
 * applying volume keys.
 */
package ai.talraren.smartconnect.calling

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class VscCallLifecycleModuleStartCallService(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke(vararg args: Any?) : Map<String, Any?> {
    // The id must be 8 to 128 characters long and must begin with a letter or digit.
    val callId = args[0] as String
    val callType = args[1] as String
    val wifiLowLatency = args[2] as Boolean?
    require(callId.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$"))) {
      "Call identifier is invalid."
    }
    require(callType == "audio" || callType == "video") {
      "Call type is invalid."
    }
    val context = requireNotNull(module.appContext.reactContext) {
      "Android application context is unavailable."
    }
    module.serviceCallId = callId
    val wifiWanted = VscCallWifiLockPlan.wanted(wifiLowLatency)
    val snapshot = VscCallServiceState.snapshot()
    val running = snapshot["state"] == "running" && snapshot["callId"] == callId
    val missingCamera = callType == "video"
        && (snapshot["types"] as? List<*>)?.contains("camera") != true
    val wifiChanged = VscCallWifiLockPlan.needsRestart(
      wifiWanted,
      VscCallWifiLockState.current()
    )
    if (!running || missingCamera || wifiChanged) {
      VscCallForegroundService.start(context, callId, callType, VscCallForegroundService.STARTED_FROM_APP, wifiWanted)
    }
    val settled = CompletableDeferred<Unit>()
    VscCallServiceState.whenSettled { settled.complete(Unit) }
    withTimeoutOrNull(VscCallLifecycleModule.SERVICE_START_WAIT_MS) {
      settled.await()
    }
    module.applyVolumeKeys(true)
    return VscCallServiceState.snapshot()
  }
  
}

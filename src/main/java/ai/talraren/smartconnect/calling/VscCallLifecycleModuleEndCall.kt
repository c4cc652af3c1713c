/*
 * Ends the registered system call. It checks the reason against five allowed values, disconnects
 * with a DisconnectCause built from that reason, then emits "ended" and clears the call state.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

class VscCallLifecycleModuleEndCall(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke(vararg args: Any?) {
    val reason = args[0] as String
    require(reason in setOf("local", "remote", "rejected", "missed", "error")) {
      "Unsupported call end reason."
    }
    val scope = requireNotNull(module.callControl) {
      "No system call is registered."
    }
    scope.disconnect(DisconnectCause(module.disconnectCode(reason)))
    module.emit("ended", mapOf<String, Any?>("reason" to reason))
    module.clearCallState(requireNotNull(module.appContext.reactContext))
  }
  
}

package ai.talraren.smartconnect.calling

class VscCallLifecycleModuleDefinitionLambda77Coroutine32(
  private val module: VscCallLifecycleModule
) {
  public suspend operator fun invoke(vararg args: Any?) {
    val reason: String = args[0] as String
    // Only these five reasons pass; disconnectCode maps each to a DisconnectCause code.
    require(reason in setOf("local", "remote", "rejected", "missed", "error")) {
      "Unsupported call end reason."
    }
    val scope: androidx.core.telecom.CallControlScope =
        requireNotNull(module.callControl) {
      "No system call is registered."
    }
    val cause: android.telecom.DisconnectCause =
        android.telecom.DisconnectCause(module.disconnectCode(reason))
    scope.disconnect(cause)
    module.emit("ended", mapOf<String, Any?>("reason" to reason))
    // State is cleared after the disconnect and the ended event; a null context throws here.
    module.clearCallState(requireNotNull(module.appContext.reactContext))
  }
  
}

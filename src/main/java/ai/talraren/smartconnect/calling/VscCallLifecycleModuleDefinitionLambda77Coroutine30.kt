package ai.talraren.smartconnect.calling

class VscCallLifecycleModuleDefinitionLambda77Coroutine30(
  private val module: VscCallLifecycleModule
) {
  public suspend operator fun invoke() {
    val scope: androidx.core.telecom.CallControlScope =
        requireNotNull(module.callControl) {
      "No system call is registered."
    }
    val hold: androidx.core.telecom.CallControlResult = scope.setInactive()
    module.requireSuccess(hold, "hold")
    // Stops ringback for any call, not just the current one, once the hold result is checked.
    VscCallRingback.stopAny()
    module.emit("inactive")
  }
  
}

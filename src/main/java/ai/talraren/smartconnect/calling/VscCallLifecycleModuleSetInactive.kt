/*
 * Puts the module's registered call on hold: it fails without one, asks Telecom to set it
 * inactive, stops any ringback, then emits "inactive".
 */
package ai.talraren.smartconnect.calling

class VscCallLifecycleModuleSetInactive(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke() {
    val scope = requireNotNull(module.callControl) {
      "No system call is registered."
    }
    module.requireSuccess(scope.setInactive(), "hold")
    VscCallRingback.stopAny()
    module.emit("inactive")
  }
  
}

/*
 * Moves the registered system call to active. When VscCallAudioPlan.activateByAnswering approves,
 * given the incoming and answered flags, it answers with the active call type; otherwise it sets
 * the call active, with each result checked by requireSuccess. Ringback then stops and volume keys
 * are applied.
 */
package ai.talraren.smartconnect.calling

class VscCallLifecycleModuleSetActive(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke() {
    val scope = requireNotNull(module.callControl) {
      "No system call is registered."
    }
    if (VscCallAudioPlan.activateByAnswering(module.incomingCall, module.answered)) {
      module.requireSuccess(scope.answer(module.activeCallType), "answer")
      module.markAnswered()
      module.emit("answered")
    } else {
      module.requireSuccess(scope.setActive(), "activate")
    }
    module.activeCallId?.let { VscCallRingback.stop(it) }
    module.telecomActive = true
    module.applyVolumeKeys(true)
    module.emit("active")
  }
  
}

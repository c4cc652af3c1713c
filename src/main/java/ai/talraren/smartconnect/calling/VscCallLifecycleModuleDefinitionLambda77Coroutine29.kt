package ai.talraren.smartconnect.calling

class VscCallLifecycleModuleDefinitionLambda77Coroutine29(
  private val module: VscCallLifecycleModule
) {
  public suspend operator fun invoke() {
    val scope: androidx.core.telecom.CallControlScope =
        requireNotNull(module.callControl) {
      "No system call is registered."
    }
    // When the plan calls for answering, the call is answered with the active call type and marked
    // answered; otherwise only setActive is used.
    if (VscCallAudioPlan.activateByAnswering(module.incomingCall, module.answered)) {
      val answer: androidx.core.telecom.CallControlResult = scope.answer(module.activeCallType)
      module.requireSuccess(answer, "answer")
      module.markAnswered()
      module.emit("answered")
    } else {
      val activate: androidx.core.telecom.CallControlResult = scope.setActive()
      module.requireSuccess(activate, "activate")
    }
    // Runs only after the answer or activate result has been checked.
    module.activeCallId?.let { VscCallRingback.stop(it) }
    module.telecomActive = true
    module.applyVolumeKeys(true)
    module.emit("active")
  }
  
}

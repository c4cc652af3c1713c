package ai.talraren.smartconnect.calling

import kotlinx.coroutines.withTimeout

class VscCallLifecycleModuleDefinitionLambda77Coroutine28(
  private val module: VscCallLifecycleModule
) {
  public suspend operator fun invoke(vararg args: Any?) {
    val callId: String = args[0] as String
    val success: Boolean = args[1] as Boolean
    val reason: String? = args[2] as String?
    require(callId.matches(Regex("^[0-9a-fA-F-]{36}$"))) {
      "Native action identifier is invalid."
    }
    require(reason == null || reason.length in 1..160) {
      "Native action failure reason is invalid."
    }
    val action: ai.talraren.smartconnect.calling.VscCallLifecycleModule.PendingAction =
        requireNotNull(module.pendingActions[callId]) {
      "No matching system call action is pending."
    }
    // complete returns false when the decision already holds a value, so a second report for the
    // same call fails rather than overwriting it.
    check(action.decision.complete(success)) {
      "System call action was already completed."
    }
    // Wait for the native side to report the outcome; a non-null result is a failure.
    val nativeFailure: Throwable? = withTimeout(VscCallLifecycleModule.ACTION_COMPLETION_TIMEOUT_MS) {
      action.completion.await()
    }
    if (nativeFailure != null) {
      throw nativeFailure
    }
  }
  
}

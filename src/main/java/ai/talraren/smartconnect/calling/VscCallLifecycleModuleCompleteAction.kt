package ai.talraren.smartconnect.calling

import kotlinx.coroutines.withTimeout

class VscCallLifecycleModuleCompleteAction(
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke(vararg args: Any?) {
    val actionId = args[0] as String
    val approved = args[1] as Boolean
    val nativeError = args[2] as String?
    require(actionId.matches(Regex("^[0-9a-fA-F-]{36}$"))) {
      "Native action identifier is invalid."
    }
    require(nativeError == null || nativeError.length in 1..160) {
      "Native action failure reason is invalid."
    }
    val action = requireNotNull(module.pendingActions[actionId]) {
      "No matching system call action is pending."
    }
    // complete returns false when the decision already holds a value, so a second report for the
    // same action fails rather than overwriting it.
    check(action.decision.complete(approved)) {
      "System call action was already completed."
    }
    // Wait for the native side to report the outcome; a non-null result is a failure.
    val nativeFailure = withTimeout(VscCallLifecycleModule.ACTION_COMPLETION_TIMEOUT_MS) {
      action.completion.await()
    }
    if (nativeFailure != null) {
      throw nativeFailure
    }
  }
  
}

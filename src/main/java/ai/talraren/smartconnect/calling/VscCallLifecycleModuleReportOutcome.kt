/*
 * Waits for a pending action's decision under a timeout, runs the matching callback, then reports
 * completion or failure with the action id and type.
 */
package ai.talraren.smartconnect.calling

import kotlinx.coroutines.withTimeout

internal class VscCallLifecycleModuleReportOutcome(
  private val onApproved: suspend () -> Unit,
  private val tell: (String, Map<String, Any?>) -> Unit,
  private val action: VscCallLifecycleModule.PendingAction,
  private val type: String,
  private val onRejected: suspend () -> Unit
) {
  suspend operator fun invoke() {
    // On expiry withTimeout throws, so no callback runs and nothing is reported.
    val approved = withTimeout(VscCallLifecycleModule.ACTION_DECISION_TIMEOUT_MS) { action.decision.await() }
    if (!approved) {
      onRejected(); tell("action-failed", mapOf("actionId" to action.id, "actionType" to type))
      return
    }
    onApproved(); tell("action-completed", mapOf("actionId" to action.id, "actionType" to type))
  }
}

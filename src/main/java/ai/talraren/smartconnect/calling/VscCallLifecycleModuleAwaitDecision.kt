/*
 * Suspends until the pending action's decision resolves and returns its boolean result.
 */
package ai.talraren.smartconnect.calling

internal class VscCallLifecycleModuleAwaitDecision(
  private val action: VscCallLifecycleModule.PendingAction
) {
  suspend operator fun invoke(): Boolean = action.decision.await()
}

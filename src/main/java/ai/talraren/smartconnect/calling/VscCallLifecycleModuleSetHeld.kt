/*
 * Runs the approval callback, then updates the call's held state through the module, passing true
 * only when the type is "inactive".
 */
package ai.talraren.smartconnect.calling

internal class VscCallLifecycleModuleSetHeld(
  private val onApproved: suspend () -> Unit,
  private val module: VscCallLifecycleModule,
  private val callId: String,
  private val type: String
) {
  suspend operator fun invoke() {
    onApproved()
    module.setHeldHere(callId, type == "inactive", true)
  }
}

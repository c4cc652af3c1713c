/*
 * Runs the approval callback first, then emits a local, waiting "ended" event for this call and
 * passes null to noteSecond.
 */
package ai.talraren.smartconnect.calling

internal class VscCallLifecycleModuleEndWaiting(
  private val onApproved: suspend () -> Unit,
  private val module: VscCallLifecycleModule,
  private val callId: String
) {
  suspend operator fun invoke() {
    onApproved()
    module.emitFor(callId, "ended", mapOf("reason" to "local", "waiting" to true))
    module.noteSecond(null)
  }
}

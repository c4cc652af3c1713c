/*
 * Runs the approval callback, then marks the module answered before emitting the "answered" event.
 */
package ai.talraren.smartconnect.calling

internal class VscCallLifecycleModuleMarkAnswered(
  private val onApproved: suspend () -> Unit,
  private val module: VscCallLifecycleModule
) {
  suspend operator fun invoke() {
    onApproved()
    module.markAnswered()
    module.emit("answered")
  }
}

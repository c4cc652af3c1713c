/*
 * Looks up the control for this call id, failing when none is registered, makes it active and
 * checks the result.
 */
package ai.talraren.smartconnect.calling

/** A named operation activates the selected system call. */
internal class ActivateCall(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        requireNotNull(module.controlFor(callId)) {
            "No system call is registered."
        }.setActive().also { result ->
            module.requireSuccess(result, "activate")
        }
        // The call is recorded as not held, marked as coming from the system.
        module.setHeldHere(callId, onHold=false, fromSystem=true)
    }
}

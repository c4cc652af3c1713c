/*
 * Asks the module to hold a call. Once approved, setInactive must succeed, under the label "hold",
 * before the call is marked held here.
 */
package ai.talraren.smartconnect.calling

internal class HoldCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        module.requestForCall(
            callId = callId,
            type = "inactive",
            state = "inactive-requested",
            onApproved = {
                val scope = requireNotNull(module.controlFor(callId))
                module.requireSuccess(scope.setInactive(), "hold")
                module.setHeldHere(callId, onHold = true, fromSystem = true)
            },
        )
    }
}

package ai.talraren.smartconnect.calling

internal class HoldCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        // Throws when no control is registered; once setInactive succeeds, the call is marked held
        // while still active.
        module.requestForCall(
            callId = callId,
            operation = "inactive",
            requestedEvent = "inactive-requested",
            function = {
                val scope = requireNotNull(module.controlFor(callId))
                module.requireSuccess(scope.setInactive(), "hold")
                module.setHeldHere(callId, held = true, active = true)
            },
        )
    }
}

package ai.talraren.smartconnect.calling

internal class ActivateCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        // Throws when no control is registered; held and active state change only after
        // requireSuccess returns for setActive.
        module.requestForCall(
            callId = callId,
            operation = "active",
            requestedEvent = "active-requested",
            function = {
                val scope = requireNotNull(module.controlFor(callId))
                module.requireSuccess(scope.setActive(), "activate")
                module.setHeldHere(callId, held = false, active = true)
            },
        )
    }
}

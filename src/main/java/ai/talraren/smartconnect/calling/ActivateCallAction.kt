/*
 * Two actions that ask for a call to become active. ActivateCallAction goes through the lifecycle
 * module's request flow and, once approved, sets the call active and clears its held flag.
 * NativeActivateCallAction does the same for a native incoming call found by its push envelope.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

internal class ActivateCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        module.requestForCall(
            callId = callId,
            type = "active",
            state = "active-requested",
            onApproved = {
                val scope = requireNotNull(module.controlFor(callId))
                module.requireSuccess(scope.setActive(), "activate")
                module.setHeldHere(callId, onHold = false, fromSystem = true)
            },
        )
    }
}

internal class NativeActivateCallAction(
    private val envelope: VscIncomingCallPushEnvelope,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Looked up before the request is made, so a missing active call stops the action early; a
        // rejection does nothing.
        val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
        // The setActive result goes through requireSuccess with the label unhold; type and state
        // record the request.
        VscNativeIncomingCallHandoff.handleNativeAction(
            active = active,
            type = "active",
            state = "active-requested",
            details = emptyMap(),
            onApproved = {
                VscNativeIncomingCallHandoff.requireSuccess(active.callControl.setActive(), "unhold")
            },
            onRejected = {},
        )
    }
}

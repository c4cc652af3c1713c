package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

/**
 * Looks up the call by the envelope's UUID when invoked, not when the action is built.
 */
private class ActivateCallAction(
    private val envelope: VscIncomingCallPushEnvelope,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
        // The setActive result goes through requireSuccess with the label unhold; state and
        // actionId record the request.
        VscNativeIncomingCallHandoff.handleNativeAction(
            active = active,
            state = "active",
            actionId = "active-requested",
            metadata = emptyMap(),
            claim = {
                VscNativeIncomingCallHandoff.requireSuccess(active.callControl.setActive(), "unhold")
            },
        ) {}
    }
}

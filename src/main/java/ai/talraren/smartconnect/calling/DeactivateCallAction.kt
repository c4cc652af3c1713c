/*
 * Asks the native call handoff to put the call named by the push envelope on hold, and holds the
 * call through its call control only when that request is approved.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope

internal class DeactivateCallAction(
    private val envelope: VscIncomingCallPushEnvelope,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val active = VscNativeIncomingCallHandoff.requireActive(envelope.callUuid)
        // The result of setInactive goes to requireSuccess under the label "hold"; a rejected
        // request does nothing, so the call stays as it was.
        VscNativeIncomingCallHandoff.handleNativeAction(
            active = active,
            type = "inactive",
            state = "inactive-requested",
            details = emptyMap(),
            onApproved = {
                VscNativeIncomingCallHandoff.requireSuccess(active.callControl.setInactive(), "hold")
            },
            onRejected = {},
        )
    }
}

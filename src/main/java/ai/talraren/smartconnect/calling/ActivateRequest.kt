/*
 * Asks the module to approve an activate request for one call, with ActivateCall as the approved
 * action.
 */
package ai.talraren.smartconnect.calling

/** Handles an activate request for the selected call. */
private class ActivateRequest(
    private val module: VscCallLifecycleModule,
    private val callId: String,
) {
    suspend operator fun invoke() {
        module.requestForCall(
            callId=callId,
            type="active",
            state="active-requested",
            onApproved=ActivateCall(module, callId)::invoke,
        )
    }
}

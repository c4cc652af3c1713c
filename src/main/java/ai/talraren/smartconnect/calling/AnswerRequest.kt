/*
 * Starts the foreground service for the call, then passes an answer request to the module, with
 * the requested type's name as a detail.
 */
package ai.talraren.smartconnect.calling

import android.content.Context

/** Starts the foreground service and handles an answer request for the call. */
internal class AnswerRequest(
    private val context: Context,
    private val callId: String,
    private val module: VscCallLifecycleModule,
) {
    suspend operator fun invoke(requestedType: Int) {
        VscCallForegroundService.start(
            context=context,
            callId=callId,
            callType=module.callTypeName(requestedType),
            startedFrom=VscCallForegroundService.STARTED_FROM_TELECOM,
        )
        // The module decides the outcome: approval runs AnswerCall, and rejection runs
        // DisconnectOnFailure, which disconnects any registered control with an error cause and
        // clears call state.
        module.handleRequestedAction(
            type="answer",
            state="answer-requested",
            details=mapOf("requestedCallType" to module.callTypeName(requestedType)),
            onApproved=AnswerCall(module, requestedType)::invoke,
            onRejected=DisconnectOnFailure(module, context)::invoke,
        )
    }
}

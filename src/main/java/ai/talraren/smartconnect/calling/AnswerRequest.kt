package ai.talraren.smartconnect.calling

import android.content.Context

/** Starts the foreground service and handles an answer request for the call. */
private class AnswerRequest(
    private val context: Context,
    private val callId: String,
    private val module: VscCallLifecycleModule,
) {
    suspend operator fun invoke(requestedType: Int) {
        // The service starts before answering and stays started even if answering fails.
        VscCallForegroundService.start(
            context=context,
            callId=callId,
            callType=module.callTypeName(requestedType),
            direction="telecom",
        )
        // The failure handler passed here disconnects with DisconnectCause.ERROR and clears call
        // state.
        module.handleRequestedAction(
            action="answer",
            type="answer-requested",
            extra=mapOf("requestedCallType" to module.callTypeName(requestedType)),
            run=AnswerCall(module, requestedType)::invoke,
            onFailure=DisconnectOnFailure(module, context)::invoke,
        )
    }
}

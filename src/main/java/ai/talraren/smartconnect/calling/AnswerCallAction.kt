package ai.talraren.smartconnect.calling

/**
 * The answer work runs in AnswerCallBlock, built per invocation with the type fixed at
 * construction.
 */
internal class AnswerCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val type: Int,
) {
    // callType is not used; the type given at construction is passed on instead.
    suspend operator fun invoke(callType: Int) {
        module.requestForCall(
            callId = callId,
            operation = "answer",
            requestedEvent = "answer-requested",
            function = AnswerCallBlock(module, callId, type),
        )
    }
}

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
            type = "answer",
            state = "answer-requested",
            onApproved = AnswerCallBlock(module, callId, type),
        )
    }
}

/** Answers the named call, the waiting one included, with [type]; the answer is then told. */
internal class AnswerCallBlock(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val type: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val scope = requireNotNull(module.controlFor(callId)) {
            "No system call is registered."
        }
        module.requireSuccess(scope.answer(type), "answer")
        val waiting = module.secondCall?.takeIf { it.callId == callId }
        if (waiting == null) {
            module.markAnswered()
            module.emit("answered")
        } else {
            waiting.answered = true
            module.emitFor(callId, "answered", mapOf("waiting" to true))
        }
    }
}

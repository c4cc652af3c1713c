/*
 * Answers through the registered call control with the requested type, checks the result, then
 * marks the call answered and emits an answered event.
 */
package ai.talraren.smartconnect.calling

/** A dedicated operation answers the registered system call. */
internal class AnswerCall(
    private val module: VscCallLifecycleModule,
    private val requestedType: Int,
) {
    suspend operator fun invoke() {
        val scope = requireNotNull(module.callControl) {
            "No system call is registered."
        }
        module.requireSuccess(
            scope.answer(requestedType),
            "answer",
        )
        module.markAnswered()
        module.emit("answered")
    }
}

package ai.talraren.smartconnect.calling

import kotlinx.coroutines.CompletableDeferred

/** Completes the settled deferred when invoked. */
private class CompleteSettled(
    private val settled: CompletableDeferred<Unit>,
) : () -> Unit {
    /**
     * complete returns false once already completed, so repeated invocations change nothing.
     */
    override fun invoke() {
        settled.complete(Unit)
    }
}

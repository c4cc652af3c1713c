/*
 * Suspends the calling coroutine until a holder of this deferred completes it, and returns at once
 * if it is already complete.
 */
package ai.talraren.smartconnect.calling

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until the settled deferred completes. */
private class AwaitSettled(
    private val settled: CompletableDeferred<Unit>,
) {
    suspend operator fun CoroutineScope.invoke() {
        settled.await()
    }
}

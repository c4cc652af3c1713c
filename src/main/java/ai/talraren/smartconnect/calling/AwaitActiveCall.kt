/*
 * Suspends until something completes the deferred with the active native call; an exceptional
 * completion is rethrown by await.
 */
package ai.talraren.smartconnect.calling

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitActiveCall(
    pending: CompletableDeferred<VscNativeIncomingCallHandoff.ActiveNativeCall>,
): VscNativeIncomingCallHandoff.ActiveNativeCall = pending.await()

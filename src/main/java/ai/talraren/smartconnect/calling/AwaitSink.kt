/*
 * Suspends until the active call's sink deferred completes, then returns that sink.
 */
package ai.talraren.smartconnect.calling

internal suspend fun awaitSink(
    active: VscNativeIncomingCallHandoff.ActiveNativeCall,
): VscBackgroundCallActionSink = active.sink.await()

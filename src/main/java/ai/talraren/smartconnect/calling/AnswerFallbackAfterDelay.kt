/*
 * After sixty seconds, consumes a still-pending press for the ringing call and stops that call's
 * foreground service.
 */
package ai.talraren.smartconnect.calling

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun answerFallbackAfterDelay(
    context: Context,
    ringing: VscIncomingCallFallback.Ring,
) {
    delay(60_000L)
    val press = VscIncomingCallFallback.pendingPress(context)
    // A press for a different call returns early and is left in place.
    if (press?.callId != ringing.callId) return
    VscIncomingCallFallback.takePress(context)
    VscCallForegroundService.stopFor(context, ringing.callId)
}

/*
 * Waits until the push envelope's ring window ends, then releases the call's replay guard unless
 * the call is still ringing in the fallback or is the active native call.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun finishGuardAtRingEnd(
    envelope: VscIncomingCallPushEnvelope,
    context: Context,
) {
    // Works out the remaining time from the expiry in epoch seconds and the current wall clock in
    // milliseconds.
    val delayMs = VscIncomingRingPlan.remainingMs(
        envelope.expiresAtEpochSeconds,
        System.currentTimeMillis(),
    )
    // A zero or negative delay returns at once, so a ring that has already expired is checked
    // immediately.
    delay(delayMs)
    val stillRinging = VscIncomingCallFallback.ringing(context)?.callUuid == envelope.callUuid
    // activeCall is read while holding the handoff lock.
    val stillOnCall = synchronized(VscNativeIncomingCallHandoff.lock) {
        VscNativeIncomingCallHandoff.activeCall?.envelope?.callUuid == envelope.callUuid
    }
    // Release the replay guard only once the call is neither ringing nor active.
    if (!stillRinging && !stillOnCall) {
        VscNativeIncomingCallHandoff.replayGuard.finish(envelope.callUuid)
    }
}

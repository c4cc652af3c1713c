/*
 * Disconnects the active call with an error cause, then finishes it in the handoff.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal suspend fun endActiveCallWithError(active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
    // Unlike endActiveCall, a failed disconnect here propagates and finishActiveCall is skipped.
    active.callControl.disconnect(DisconnectCause(DisconnectCause.ERROR))
    VscNativeIncomingCallHandoff.finishActiveCall(active)
}

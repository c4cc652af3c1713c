/*
 * Disconnects with a rejected cause, then finishes the active call; a failed disconnect propagates
 * and skips finishing.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal suspend fun rejectActiveCall(active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
    active.callControl.disconnect(DisconnectCause(DisconnectCause.REJECTED))
    VscNativeIncomingCallHandoff.finishActiveCall(active)
}

/*
 * Ends a call with an error cause, then runs the handoff's finishing step for the active call.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

import androidx.core.telecom.CallControlScope

private class DisconnectAndFinishCallAction(
    private val callControl: CallControlScope,
    private val active: VscNativeIncomingCallHandoff.ActiveNativeCall,
) {
    suspend operator fun invoke() {
        // The call is disconnected before finishActiveCall runs.
        callControl.disconnect(DisconnectCause(DisconnectCause.ERROR))
        VscNativeIncomingCallHandoff.finishActiveCall(active)
    }
}

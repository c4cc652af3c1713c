/*
 * Disconnects the active call with a local cause, then finishes it in the handoff.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal suspend fun endActiveCall(active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
    // runCatching swallows a failed disconnect so that finishActiveCall still runs.
    runCatching {
        active.callControl.disconnect(DisconnectCause(DisconnectCause.LOCAL))
    }
    VscNativeIncomingCallHandoff.finishActiveCall(active)
}

/*
 * Disconnects the call's control with the given cause, then reports the call ended with reason
 * local.
 */
package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause

/** A named operation disconnects the selected system call. */
internal class DisconnectCall(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val cause: DisconnectCause,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // Throws IllegalArgumentException when no control exists for callId, so endedHere is
        // skipped.
        requireNotNull(module.controlFor(callId)) {
            "No system call is registered."
        }.disconnect(cause)
        module.endedHere(
            context=context,
            callId=callId,
            reason="local",
        )
    }
}

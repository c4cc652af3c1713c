/*
 * Requests approval to disconnect one call, with DisconnectCall as the approved action.
 */
package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause

/** Handles a disconnect request for the selected call. */
private class DisconnectRequest(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val context: Context,
) {
    /**
     * The whole cause object reaches DisconnectCall, while only its code goes into the details.
     */
    suspend operator fun invoke(cause: DisconnectCause) {
        module.requestForCall(
            callId=callId,
            type="disconnect",
            state="disconnect-requested",
            details=mapOf("disconnectCode" to cause.code),
            onApproved=DisconnectCall(module, callId, cause, context)::invoke,
        )
    }
}

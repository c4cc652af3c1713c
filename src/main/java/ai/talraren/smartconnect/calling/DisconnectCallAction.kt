/*
 * Two ways to end a call. DisconnectCallAction sends the cause code through the module's request
 * flow and, once approved, disconnects and records a local end. LateDisconnectCallAction
 * disconnects a given scope directly with cause ERROR.
 */
package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope

internal class DisconnectCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val context: Context,
) {
    suspend operator fun invoke(cause: DisconnectCause) {
        module.requestForCall(
            callId = callId,
            type = "disconnect",
            state = "disconnect-requested",
            details = mapOf("disconnectCode" to cause.code),
            onApproved = {
                module.controlFor(callId)?.disconnect(cause)
                module.endedHere(context, callId, "local")
            },
        )
    }
}

internal class LateDisconnectCallAction(
    private val callControl: CallControlScope,
) {
    suspend operator fun invoke() {
        callControl.disconnect(DisconnectCause(DisconnectCause.ERROR))
    }
}

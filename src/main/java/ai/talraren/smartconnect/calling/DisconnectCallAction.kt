package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause

internal class DisconnectCallAction(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val context: Context,
) {
    suspend operator fun invoke(cause: DisconnectCause) {
        // The cause code is sent as disconnectCode metadata; the local end is recorded even when
        // no control exists for the call.
        module.requestForCall(
            callId = callId,
            operation = "disconnect",
            requestedEvent = "disconnect-requested",
            metadata = mapOf("disconnectCode" to cause.code),
            function = {
                module.controlFor(callId)?.disconnect(cause)
                module.endedHere(context, callId, "local")
            },
        )
    }
}

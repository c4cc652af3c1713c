package ai.talraren.smartconnect.calling

import android.content.Context
import android.telecom.DisconnectCause

/** A named rollback operation disconnects and clears the call state after answer failure. */
internal class DisconnectOnFailure(
    private val module: VscCallLifecycleModule,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // With no registered call the disconnect is skipped, yet call state is still cleared.
        try {
            module.callControl?.disconnect(
                DisconnectCause(DisconnectCause.ERROR),
            )
        } finally {
            module.clearCallState(context)
        }
    }
}

/*
 * Runs when the system hands over a CallControlScope for an added call. It binds the scope to the
 * module's pending second call and completes `registered`.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

internal class AddCallRegistration(
    private val module: VscCallLifecycleModule,
    private val callId: String,
    private val registered: CompletableDeferred<Unit>,
) : (CallControlScope) -> Unit {
    override fun invoke(scope: CallControlScope) {
        val secondCall = module.secondCall
        // Null or a different callId means the scope belongs to no pending call.
        if (secondCall == null || secondCall.callId != callId) {
            // The call is no longer the pending second call, so it is dropped right away.
            module.moduleScope.launch {
                scope.disconnect(DisconnectCause(DisconnectCause.REMOTE))
            }
            // `registered` is left incomplete on this path.
            return
        }
        // Set before completing `registered`, so code resuming from it finds the control in place.
        secondCall.control = scope
        registered.complete(Unit)
    }
}

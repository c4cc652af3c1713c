package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

import androidx.core.telecom.CallControlScope

import kotlinx.coroutines.CoroutineScope

private class DisconnectAndFinishCallAction(
    private val thisAddCall: CallControlScope,
    private val active: VscNativeIncomingCallHandoff.ActiveNativeCall,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        thisAddCall.disconnect(DisconnectCause(DisconnectCause.ERROR))
        // Runs only after disconnect returns, so the telecom call ends before finishActiveCall
        // handles its handoff state.
        VscNativeIncomingCallHandoff.finishActiveCall(active)
    }
}

package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

import androidx.core.telecom.CallControlScope

import kotlinx.coroutines.CoroutineScope

private class DisconnectCallAction(
    private val thisAddCall: CallControlScope,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Always reports cause ERROR to telecom, whatever led to this disconnect.
        thisAddCall.disconnect(DisconnectCause(DisconnectCause.ERROR))
    }
}

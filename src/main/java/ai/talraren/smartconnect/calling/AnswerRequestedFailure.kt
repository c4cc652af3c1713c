/*
 * Builds the block for a refused answer: it disconnects with an ERROR cause first, then finishes
 * the active call.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal fun answerRequestedFailure(active: VscNativeIncomingCallHandoff.ActiveNativeCall): suspend () -> Unit = {
  active.callControl.disconnect(DisconnectCause(DisconnectCause.ERROR))
  VscNativeIncomingCallHandoff.finishActiveCall(active)
}

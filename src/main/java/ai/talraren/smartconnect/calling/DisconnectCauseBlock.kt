/*
 * Builds a block that disconnects the native call with the given cause, then finishes it in the
 * handoff.
 */
package ai.talraren.smartconnect.calling

import android.telecom.DisconnectCause

internal fun disconnectCauseBlock(active: VscNativeIncomingCallHandoff.ActiveNativeCall, cause: DisconnectCause): suspend () -> Unit = {
  active.callControl.disconnect(cause)
  VscNativeIncomingCallHandoff.finishActiveCall(active)
}

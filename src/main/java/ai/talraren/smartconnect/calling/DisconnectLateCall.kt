/*
 * Disconnects a call that arrived too late to be used, reporting DisconnectCause.ERROR, then
 * finishes it through finishActiveCall even if the disconnect throws.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.ActiveNativeCall
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.finishActiveCall
import android.telecom.DisconnectCause

internal class DisconnectLateCall(private val late: ActiveNativeCall) {
  suspend operator fun invoke() {
    try {
      late.callControl.disconnect(DisconnectCause(DisconnectCause.ERROR))
    } catch (ignored: Throwable) {
      // A failed disconnect still finishes the call below.
    }
    finishActiveCall(late)
  }
}

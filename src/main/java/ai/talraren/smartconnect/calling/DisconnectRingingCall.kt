/*
 * Disconnects a ringing native call with DisconnectCause.REMOTE, then hands it to
 * finishActiveCall; any Throwable from the disconnect is swallowed so finishing still runs.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.ActiveNativeCall
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.finishActiveCall
import android.telecom.DisconnectCause

internal class DisconnectRingingCall(private val ringing: ActiveNativeCall) {
  suspend operator fun invoke() {
    try {
      ringing.callControl.disconnect(DisconnectCause(DisconnectCause.REMOTE))
    } catch (ignored: Throwable) {
      // A failed disconnect still finishes the call below.
    }
    finishActiveCall(ringing)
  }
}

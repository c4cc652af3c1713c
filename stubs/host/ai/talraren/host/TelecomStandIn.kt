/*
 * Stand-in for the device's Telecom service (Robolectric has no TelecomManager.addCall, which
 * core-telecom uses from SDK 34): each added call gets a CallControl that grants every request, its
 * CallControlCallback is kept so that the host can ask the app to answer, reject, hold, unhold or
 * hang up as the system would, and the audio endpoints are reported through its CallEventCallback.
 */
package ai.talraren.host

import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import java.util.UUID
import java.util.concurrent.Executor

@Implements(value = TelecomManager::class)
class TelecomStandIn : ShadowTelecomManager() {
  class Call(
    val attributes: CallAttributes,
    val executor: Executor,
    val control: CallControlCallback,
    val events: CallEventCallback,
  ) {
    var ended = false
    /** The app's call id, which the app gives Telecom as the call's sip address. */
    val name: String get() = attributes.address.schemeSpecificPart
  }

  @Implementation(minSdk = 34)
  protected fun addCall(
    attributes: CallAttributes,
    executor: Executor,
    receiver: OutcomeReceiver<CallControl, CallException>,
    control: CallControlCallback,
    events: CallEventCallback,
  ) {
    val call = Call(attributes, executor, control, events)
    val ok = { result: ResultReceiver? -> result?.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null); Unit }
    val stub = object : ICallControl.Stub() {
      override fun setActive(id: String?, r: ResultReceiver?) = ok(r)
      override fun answer(videoState: Int, id: String?, r: ResultReceiver?) = ok(r)
      override fun setInactive(id: String?, r: ResultReceiver?) = ok(r)
      override fun disconnect(id: String?, cause: DisconnectCause?, r: ResultReceiver?) {
        call.ended = true
        ok(r)
      }
      override fun startCallStreaming(id: String?, r: ResultReceiver?) = ok(r)
      override fun requestCallEndpointChange(endpoint: CallEndpoint?, r: ResultReceiver?) {
        ok(r)
        current = endpoint!!
        executor.execute { call.events.onCallEndpointChanged(endpoint) }
      }
      override fun setMuteState(muted: Boolean, r: ResultReceiver?) = ok(r)
      override fun sendEvent(id: String?, event: String?, extras: android.os.Bundle?) = Unit
      override fun requestVideoState(videoState: Int, id: String?, r: ResultReceiver?) = ok(r)
    }
    calls += call
    executor.execute {
      receiver.onResult(CallControl(UUID.randomUUID().toString(), stub))
      events.onAvailableCallEndpointsChanged(available.toList())
      events.onCallEndpointChanged(current)
    }
  }

  companion object {
    val calls = mutableListOf<Call>()
    private fun endpoint(name: String, type: Int) = CallEndpoint(name, type, ParcelUuid(UUID.randomUUID()))
    /** Every route the device can have; earpiece and speaker are there from the start. */
    val routes = linkedMapOf(
      "earpiece" to endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE),
      "speaker" to endpoint("Speaker", CallEndpoint.TYPE_SPEAKER),
      "bluetooth" to endpoint("Car kit", CallEndpoint.TYPE_BLUETOOTH),
      "headset" to endpoint("Wired headset", CallEndpoint.TYPE_WIRED_HEADSET),
    )
    val available = mutableListOf(routes.getValue("earpiece"), routes.getValue("speaker"))
    var current: CallEndpoint = routes.getValue("earpiece")

    /** The system switches the audio route (a Bluetooth or wired accessory joins first). */
    fun switchTo(kind: String) {
      val endpoint = routes[kind] ?: error("endpoint takes earpiece, speaker, bluetooth or headset.")
      val joined = endpoint !in available
      if (joined) available += endpoint
      current = endpoint
      for (call in calls.filter { !it.ended }) call.executor.execute {
        if (joined) call.events.onAvailableCallEndpointsChanged(available.toList())
        call.events.onCallEndpointChanged(endpoint)
      }
    }

    fun resetCalls() {
      calls.clear()
      available.clear()
      available += listOf(routes.getValue("earpiece"), routes.getValue("speaker"))
      current = routes.getValue("earpiece")
    }
  }
}

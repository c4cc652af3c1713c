/*
 * Registers an incoming push call with the platform telecom stack and reports the outcome two
 * ways: registration gets true or false, and publishRegistration gets the installed call or null
 * for this attempt. Inside addCall's setup block the call is handed over through attempt.gate,
 * installed as activeCall under lock only if no call is active, given an incoming-call
 * notification, and rechecked before success is reported. Failed paths publish null, and those
 * failing before the notification is ready also tear the call down on scope.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.ActiveNativeCall
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.Registering
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.activeCall
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.lock
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.publishRegistration
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.replayGuard
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.scope
import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.showIncomingCallNotification
import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

internal class RegisterNativeCallWork(
  private val context: Context,
  private val envelope: VscIncomingCallPushEnvelope,
  private val registration: CompletableDeferred<Boolean>,
  private val attempt: Registering
) {
  suspend operator fun invoke() {
    try {
      val callsManager = CallsManager(context)
      callsManager.registerAppWithTelecom(
        CallsManager.CAPABILITY_BASELINE or
          CallsManager.CAPABILITY_SUPPORTS_VIDEO_CALLING
      )
      // Only the exact string "video" selects a video call; any other value gives an audio call.
      val callType = if (envelope.callType == "video") CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL
      val attributes = CallAttributesCompat(
        displayName = "Smart Connect caller",
        address = Uri.parse("sip:smart-connect"),
        direction = CallAttributesCompat.DIRECTION_INCOMING,
        callType = callType,
        callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE
      )
      callsManager.addCall(
        attributes,
        telecomAnswerAction(envelope, context),
        telecomDisconnectAction(envelope, context),
        NativeActivateCallAction(envelope),
        DeactivateCallAction(envelope)
      ) {
        val call = ActiveNativeCall(context, envelope, this, callType)
        // Set only when this call became the active one while handing over.
        var installed = false
        // handOver runs the block only if the attempt was not abandoned; inside it, the call is
        // installed only when no other call is active.
        val handedOver = attempt.gate.handOver {
          installed = synchronized(lock) {
            if (activeCall == null) {
              activeCall = call
              true
            } else {
              false
            }
          }
        }
        // An abandoned attempt publishes null and leaves registration uncompleted here; teardown
        // of the added call runs on scope.
        if (!handedOver) {
          publishRegistration(attempt, null)
          scope.launch { LateDisconnectCallAction(this@addCall)() }
          return@addCall
        }

        if (!installed || !showIncomingCallNotification(call)) {
          registration.complete(false)
          publishRegistration(attempt, null)
          scope.launch { DisconnectLateCall(call)() }
          return@addCall
        }

        // The notification was posted outside lock, so the active call is checked again; if it was
        // replaced or cleared meanwhile, notificationReady is not set.
        val cancelledWhilePosting = synchronized(lock) {
          if (activeCall !== call) return@synchronized true
          call.notificationReady = true
          false
        }
        if (cancelledWhilePosting) {
          // Incoming-call notification id.
          NotificationManagerCompat.from(call.context).cancel(VscNativeIncomingCallHandoff.NOTIFICATION_ID)
          registration.complete(false)
          publishRegistration(attempt, null)
          return@addCall
        }
        registration.complete(true)
        publishRegistration(attempt, call)
      }
    } catch (error: Throwable) {
      // If registration was already completed inside the block, this complete(false) has no
      // effect.
      registration.complete(false)
      publishRegistration(attempt, null)
      replayGuard.finish(envelope.callUuid)
    } finally {
      publishRegistration(attempt, null)
    }
  }
}

package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscCallRingTrace
import ai.talraren.smartconnect.callpush.VscIncomingCallNotificationRegistry
import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import ai.talraren.smartconnect.callpush.VscIncomingCallRingNotification
import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import java.util.UUID

/**
 * The incoming call that a push rang through Telecom before JavaScript was there: its registration,
 * its notification actions, and the handing of Telecom's requests to the module that adopts it.
 */
internal object VscNativeIncomingCallHandoff : VscIncomingCallNotificationRegistry.Handoff {
  const val ACTION_ANSWER = "ai.talraren.smartconnect.calling.ANSWER"
  const val ACTION_DECLINE = "ai.talraren.smartconnect.calling.DECLINE"
  const val ACTION_FALLBACK_ANSWER = "ai.talraren.smartconnect.calling.FALLBACK_ANSWER"
  /** The Telecom-path incoming notification; the module's own call notification replaces it. */
  const val NOTIFICATION_ID = 24011
  private const val ANSWER_REQUEST_CODE = 24012
  private const val DECLINE_REQUEST_CODE = 24013
  /** Telecom gives each callback five seconds; a request without a module in that time is refused. */
  private const val SINK_WAIT_MS = 4_900L

  /** Guards [activeCall]. */
  val lock = Any()
  var activeCall: ActiveNativeCall? = null
  val replayGuard = VscIncomingCallReplayGuard()
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /** Tells JavaScript of a press on the fallback ring or the waiting notification. */
  @Volatile
  var fallbackListener: ((String) -> Unit)? = null

  /** The registration under way, by call id, for a module that adopts the call meanwhile. */
  @Volatile
  private var registering: Pair<String, Registering>? = null

  init {
    VscIncomingCallNotificationRegistry.register(this)
  }

  class ActiveNativeCall(
    val context: Context,
    val envelope: VscIncomingCallPushEnvelope,
    val callControl: CallControlScope,
    val callType: Int,
  ) {
    @Volatile var notificationReady = false
    @Volatile var answered = false
    /** Set while a request of the call waits for the module or its approval. */
    @Volatile var actionInFlight = false
    /** The module that adopted the call; replaced when that module goes away. */
    @Volatile var sink = CompletableDeferred<VscBackgroundCallActionSink>()
  }

  class Registering(val gate: VscRegistrationAttempt = VscRegistrationAttempt()) {
    val published = CompletableDeferred<ActiveNativeCall>()
  }

  /** Publishes the registration's outcome; the first one wins, null meaning it failed. */
  fun publishRegistration(attempt: Registering, call: ActiveNativeCall?) {
    if (call != null) attempt.published.complete(call)
    else attempt.published.completeExceptionally(IllegalStateException("The native call was not registered."))
  }

  /** Rings one invitation from a push: through Telecom, else the fallback ring, and records how. */
  override suspend fun ring(context: Context, envelope: VscIncomingCallPushEnvelope, trace: VscCallRingTrace) {
    val nowSeconds = System.currentTimeMillis() / 1_000
    when (replayGuard.begin(envelope, nowSeconds)) {
      VscIncomingCallReplayGuard.Decision.COALESCE -> {
        trace.outcome = VscCallRingTrace.OUTCOME_ALREADY_RINGING
        return
      }
      VscIncomingCallReplayGuard.Decision.REJECT -> {
        val expired = envelope.expiresAtEpochSeconds <= nowSeconds
        val busy = onAnotherCall()
        trace.reason = VscIncomingRingPlan.refusalReason(expired, busy)
        trace.outcome = VscCallRingTrace.OUTCOME_NOT_RUNG
        val waiting = VscCallWaitingPlan.showsAsWaiting(
          busy, expired, VscIncomingCallFallback.endedRecently(context, envelope.callUuid),
          VscCallWaitingNotification.waitingCallId(context) != null,
        )
        if (waiting) VscCallWaitingNotification.show(context, envelope)
        return
      }
      VscIncomingCallReplayGuard.Decision.ACCEPT -> Unit
    }
    val prerequisites = prerequisites(context)
    when (VscIncomingRingPlan.start(prerequisites)) {
      VscIncomingRingPlan.Start.TELECOM -> {
        val attempt = Registering()
        registering = envelope.callId to attempt
        val registration = CompletableDeferred<Boolean>()
        scope.launch { RegisterNativeCallWork(context, envelope, registration, attempt)() }
        val rangFirst = Ref.BooleanRef()
        val timedOut = Ref.BooleanRef()
        val registered = AcceptedWithFallback(rangFirst, context, envelope, registration, timedOut)()
        val settled = when {
          registered -> VscIncomingRingPlan.Settled.TELECOM
          timedOut.element -> VscIncomingRingPlan.Settled.TIMED_OUT
          else -> VscIncomingRingPlan.Settled.TELECOM_FAILED
        }
        if (settled == VscIncomingRingPlan.Settled.TIMED_OUT) attempt.gate.abandon()
        trace.reason = VscIncomingRingPlan.reason(settled, rangFirst.element)
        if (!VscIncomingRingPlan.keepFallback(settled)) {
          VscIncomingCallFallback.cancel(context, envelope.callId)
        } else {
          val rung = rangFirst.element || VscIncomingCallFallback.show(context, envelope)
          trace.outcome = if (rung) VscCallRingTrace.OUTCOME_FALLBACK else VscCallRingTrace.OUTCOME_NOT_RUNG
        }
      }
      VscIncomingRingPlan.Start.FALLBACK -> {
        trace.prerequisite = VscIncomingRingPlan.missingForTelecom(prerequisites)
        trace.reason = "prerequisite"
        trace.outcome = if (VscIncomingCallFallback.show(context, envelope)) VscCallRingTrace.OUTCOME_FALLBACK
        else VscCallRingTrace.OUTCOME_NOT_RUNG
      }
      VscIncomingRingPlan.Start.NONE -> {
        trace.prerequisite = VscIncomingRingPlan.missingForNotification(prerequisites)
        trace.reason = "notifications-blocked"
        trace.outcome = VscCallRingTrace.OUTCOME_NOT_RUNG
      }
    }
    scope.launch { finishGuardAtRingEnd(envelope, context) }
  }

  /** A push says the call has ended: its ring stops as [VscIncomingRingPlan.onCallEnded] says. */
  override suspend fun ended(context: Context, callId: String, callUuid: UUID, trace: VscCallRingTrace) = withContext(Dispatchers.Main) {
    trace.outcome = VscCallRingTrace.OUTCOME_ENDED
    val active = synchronized(lock) { activeCall }?.takeIf { it.envelope.callUuid == callUuid }
    val plan = VscIncomingRingPlan.onCallEnded(
      telecomHeld = active != null,
      answered = active?.answered == true,
      actionInFlight = active?.actionInFlight == true,
      serviceLive = VscCallServiceState.isActive && VscCallServiceState.belongsTo(callId),
    )
    if (plan == VscIncomingRingPlan.OnCallEnded.KEEP_LIVE_CALL) {
      trace.reason = "answered-here"
      return@withContext
    }
    val fallbackRang = VscIncomingCallFallback.ringing(context)?.callUuid == callUuid
    val waited = VscCallWaitingNotification.waitingCallId(context) == callId
    if (active != null) {
      DisconnectRingingCall(active)()
      // A module that adopted the call hears that it ended.
      if (active.sink.isCompleted) active.sink.getCompleted().nativeCallEnded(callId, "remote")
    }
    if (fallbackRang) VscIncomingCallFallback.cancel(context, callId)
    if (waited) VscCallWaitingNotification.cancel(context, callId)
    VscIncomingCallFallback.noteEnded(context, callUuid)
    replayGuard.finish(callUuid)
    trace.reason = if (active != null || fallbackRang || waited) "stopped-ring" else "nothing-ringing"
  }

  private fun prerequisites(context: Context): VscIncomingRingPlan.Prerequisites {
    val notifications = NotificationManagerCompat.from(context)
    fun granted(permission: String) =
      ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    return VscIncomingRingPlan.Prerequisites(
      sdk = Build.VERSION.SDK_INT,
      manageOwnCalls = granted(Manifest.permission.MANAGE_OWN_CALLS),
      postNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS),
      notificationsEnabled = notifications.areNotificationsEnabled(),
      launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) != null,
      channelImportance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notifications.getNotificationChannel(VscIncomingCallRingNotification.CHANNEL_ID)?.importance
      } else null,
    )
  }

  /**
   * The native call [callId] for a module that registers it, once its registration settles; the
   * module becomes the sink of its requests. Null when no such call rings.
   */
  suspend fun adopt(callId: String, sink: VscBackgroundCallActionSink): ActiveNativeCall? {
    val active = synchronized(lock) { activeCall }?.takeIf { it.envelope.callId == callId }
      ?: registering?.takeIf { it.first == callId }?.second?.let { pending ->
        withTimeoutOrNull(VscIncomingRingPlan.FALLBACK_AFTER_MS + SINK_WAIT_MS) {
          runCatching { awaitActiveCall(pending.published) }.getOrNull()
        }
      }
      ?: return null
    if (!active.sink.complete(sink) && active.sink.getCompleted() !== sink) return null
    return active
  }

  /** The module is going away: forgets it without ending the call, so a later one can adopt. */
  fun detach(sink: VscBackgroundCallActionSink) {
    val active = synchronized(lock) { activeCall } ?: return
    if (active.sink.isCompleted && active.sink.getCompleted() === sink) active.sink = CompletableDeferred()
  }

  /** The module ended the call it adopted. */
  fun finish(sink: VscBackgroundCallActionSink) {
    val active = synchronized(lock) { activeCall } ?: return
    if (active.sink.isCompleted && active.sink.getCompleted() === sink) finishActiveCall(active)
  }

  /** The handoff's bookkeeping for a call that ended. */
  fun finishActiveCall(active: ActiveNativeCall) {
    synchronized(lock) { if (activeCall === active) activeCall = null }
    if (registering?.first == active.envelope.callId) registering = null
    runCatching { NotificationManagerCompat.from(active.context).cancel(NOTIFICATION_ID) }
    VscIncomingCallFallback.cancel(active.context, active.envelope.callId)
    VscIncomingCallFallback.noteEnded(active.context, active.envelope.callUuid)
    replayGuard.finish(active.envelope.callUuid)
    VscCallForegroundService.stopFor(active.context, active.envelope.callId)
  }

  fun noteAnswered(context: Context, callId: String?) {
    val active = synchronized(lock) { activeCall }?.takeIf { it.envelope.callId == callId } ?: return
    active.answered = true
    runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    VscIncomingCallFallback.cancel(context, active.envelope.callId)
  }

  /** Hang-up with no module to ask: ends the native call. */
  fun endActiveCall() {
    val active = synchronized(lock) { activeCall } ?: return
    scope.launch { endActiveCall(active) }
  }

  fun answerFromNotification(context: Context) {
    val active = synchronized(lock) { activeCall } ?: return
    VscCallForegroundService.start(
      context, active.envelope.callId, callTypeName(active.callType),
      VscCallForegroundService.STARTED_FROM_ANSWER_NOTIFICATION,
    )
    openApplication(context)
    scope.launch { runNotificationAction(ACTION_ANSWER, active) }
  }

  /** Answer on the fallback ring: the press waits for JavaScript, which the app is opened for. */
  fun answerFallback(context: Context) {
    val ring = VscIncomingCallFallback.ringing(context) ?: return
    VscIncomingCallFallback.press(context, ring.callId, "answer")
    VscIncomingCallFallback.cancel(context, ring.callId)
    VscCallForegroundService.start(
      context, ring.callId, ring.callType, VscCallForegroundService.STARTED_FROM_ANSWER_NOTIFICATION,
    )
    fallbackListener?.invoke(ring.callId)
    openApplication(context)
    scope.launch { answerFallbackAfterDelay(context, ring) }
  }

  fun declineFallback(context: Context) {
    val ring = VscIncomingCallFallback.ringing(context) ?: return
    VscIncomingCallFallback.press(context, ring.callId, "decline")
    VscIncomingCallFallback.cancel(context, ring.callId)
    VscIncomingCallFallback.noteEnded(context, ring.callUuid)
    replayGuard.finish(ring.callUuid)
    fallbackListener?.invoke(ring.callId)
  }

  fun performNotificationAction(context: Context, action: String) {
    val active = synchronized(lock) { activeCall } ?: return
    // With no module to ask, a decline rejects the call at once.
    if (action != ACTION_ANSWER && !active.sink.isCompleted) {
      scope.launch { rejectActiveCall(active) }
      return
    }
    scope.launch { runNotificationAction(action, active) }
  }

  /** Answer opens [VscCallAnswerActivity]; decline goes to the receiver. Null without a launch intent. */
  fun ringActions(
    context: Context,
    answerAction: String,
    answerRequestCode: Int,
    declineAction: String,
    declineRequestCode: Int,
  ): VscIncomingCallRingNotification.Actions? {
    val content = VscIncomingCallRingNotification.launchIntent(context, answerRequestCode) ?: return null
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val answer = PendingIntent.getActivity(
      context, answerRequestCode,
      Intent(context, VscCallAnswerActivity::class.java).setAction(answerAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      flags,
    )
    val decline = PendingIntent.getBroadcast(
      context, declineRequestCode,
      Intent(context, VscCallNotificationActionReceiver::class.java).setAction(declineAction),
      flags,
    )
    return VscIncomingCallRingNotification.Actions(content, answer, decline)
  }

  fun showIncomingCallNotification(call: ActiveNativeCall): Boolean {
    val context = call.context
    val actions = ringActions(context, ACTION_ANSWER, ANSWER_REQUEST_CODE, ACTION_DECLINE, DECLINE_REQUEST_CODE) ?: return false
    VscIncomingCallRingNotification.ensureChannel(context)
    val notification = VscIncomingCallRingNotification.build(
      context, actions, call.callType == CallAttributesCompat.CALL_TYPE_VIDEO_CALL,
      VscIncomingRingPlan.remainingMs(call.envelope.expiresAtEpochSeconds, System.currentTimeMillis()),
    )
    return VscIncomingCallRingNotification.post(context, NOTIFICATION_ID, notification)
  }

  /** Whether a call is already live here. */
  fun onAnotherCall(): Boolean =
    synchronized(lock) { activeCall != null } || VscCallServiceState.isActive || VscCallWaitingNotification.secondCallId != null

  fun requireActive(callUuid: UUID): ActiveNativeCall =
    synchronized(lock) { activeCall }?.takeIf { it.envelope.callUuid == callUuid }
      ?: error("The native call is no longer active.")

  /** Hands a request to the adopting module; refused when no module adopts the call in time. */
  suspend fun handleNativeAction(
    active: ActiveNativeCall,
    type: String,
    state: String,
    details: Map<String, Any?>,
    onApproved: suspend () -> Unit,
    onRejected: suspend () -> Unit,
  ) {
    active.actionInFlight = true
    try {
      val sink = withTimeoutOrNull(SINK_WAIT_MS) { awaitSink(active) } ?: return onRejected()
      sink.handleBackgroundCallAction(active.envelope.callId, type, state, details, onApproved, onRejected)
    } finally {
      active.actionInFlight = false
    }
  }

  fun requireSuccess(result: CallControlResult, operation: String) {
    if (result is CallControlResult.Error) {
      error("Android Telecom could not $operation the call (code ${result.errorCode}).")
    }
  }

  /** Only CALL_TYPE_VIDEO_CALL means video; every other value is treated as audio. */
  fun callTypeName(value: Int): String = if (value == CallAttributesCompat.CALL_TYPE_VIDEO_CALL) "video" else "audio"

  fun openApplication(context: Context) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
  }
}

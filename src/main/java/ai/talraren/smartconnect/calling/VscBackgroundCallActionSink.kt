package ai.talraren.smartconnect.calling

/**
 * Where a request that Telecom or a notification makes for the native (push) call goes: the module
 * that adopted the call asks JavaScript and runs [onApproved] or [onRejected] on its answer.
 */
interface VscBackgroundCallActionSink {
  suspend fun handleBackgroundCallAction(
    callId: String,
    type: String,
    state: String,
    details: Map<String, Any?>,
    onApproved: suspend () -> Unit,
    onRejected: suspend () -> Unit,
  )

  /** The native call [callId] ended without a request: its caller's side ended it. */
  fun nativeCallEnded(callId: String, reason: String)
}

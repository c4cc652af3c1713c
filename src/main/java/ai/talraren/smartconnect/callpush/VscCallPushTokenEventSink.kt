package ai.talraren.smartconnect.callpush

/**
 * Receives call push token changes: the token state and, when known, the token.
 */
internal interface VscCallPushTokenEventSink {
  /**
   * token is null when the state carries no token; implementations must handle that.
   */
  fun onTokenChanged(state: String, token: String?)
}

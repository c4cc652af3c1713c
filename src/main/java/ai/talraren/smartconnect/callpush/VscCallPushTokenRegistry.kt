/*
 * Keeps the latest call-push token and one attached event sink. A newly attached sink is told at
 * once about any token already held, and later updates or invalidations go to whichever sink is
 * attached at that moment.
 */
package ai.talraren.smartconnect.callpush

internal object VscCallPushTokenRegistry {
    @Volatile
    private var currentToken: String? = null

    @Volatile
    private var sink: VscCallPushTokenEventSink? = null

    fun attach(candidate: VscCallPushTokenEventSink) {
        sink = candidate
        currentToken?.let { candidate.onTokenChanged("available", it) }
    }

    fun detach(candidate: VscCallPushTokenEventSink) {
        // The identity check stops a stale sink from clearing a newer sink that has since replaced
        // it.
        if (sink === candidate) sink = null
    }

    fun update(token: String) {
        currentToken = token
        sink?.onTokenChanged("available", token)
    }

    fun invalidate() {
        currentToken = null
        sink?.onTokenChanged("invalidated", null)
    }
}

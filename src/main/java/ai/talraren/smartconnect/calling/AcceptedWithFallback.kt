/*
 * Waits for the native call registration result in two phases and returns it, showing a fallback
 * notification between them; if neither wait yields a result, it sets timedOut and returns false.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.calling.VscNativeIncomingCallHandoff.onAnotherCall
import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal class AcceptedWithFallback(
  private val fallbackRangFirst: Ref.BooleanRef,
  private val context: Context,
  private val envelope: VscIncomingCallPushEnvelope,
  private val registration: CompletableDeferred<Boolean>,
  private val timedOut: Ref.BooleanRef
) {
  suspend operator fun invoke(): Boolean {
    withTimeoutOrNull(2500L) {
      registration.await()
    }?.let { return it }

    // Records whether the fallback was shown; showing it is skipped when onAnotherCall() is true
    // or the call ended recently.
    fallbackRangFirst.element = !onAnotherCall() &&
      !VscIncomingCallFallback.endedRecently(context, envelope.callUuid) &&
      VscIncomingCallFallback.show(context, envelope)

    withTimeoutOrNull(5500L) {
      registration.await()
    }?.let { return it }

    timedOut.element = true
    return false
  }
}

/*
 * Builds a suspend block that answers the native call with the requested type.
 */
package ai.talraren.smartconnect.calling

internal fun answerRequestedBlock(active: VscNativeIncomingCallHandoff.ActiveNativeCall, requestedType: Int): suspend () -> Unit = {
  VscNativeIncomingCallHandoff.requireSuccess(active.callControl.answer(requestedType), "answer")
}

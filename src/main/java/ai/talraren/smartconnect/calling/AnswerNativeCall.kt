/*
 * Answers the native call using its own call type and passes the result to requireSuccess under
 * the label "answer".
 */
package ai.talraren.smartconnect.calling

internal suspend fun answerNativeCall(active: VscNativeIncomingCallHandoff.ActiveNativeCall) {
    VscNativeIncomingCallHandoff.requireSuccess(
        active.callControl.answer(active.callType),
        "answer",
    )
}

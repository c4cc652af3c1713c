/*
 * Builds a suspend block that sets the native call active when invoked.
 */
package ai.talraren.smartconnect.calling

internal fun activateCallBlock(active: VscNativeIncomingCallHandoff.ActiveNativeCall): suspend () -> Unit = {
  VscNativeIncomingCallHandoff.requireSuccess(active.callControl.setActive(), "activate")
}

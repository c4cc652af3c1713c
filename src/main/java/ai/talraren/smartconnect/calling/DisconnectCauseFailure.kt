/*
 * Returns an empty block, passed as onRejected for disconnect requests.
 */
package ai.talraren.smartconnect.calling

internal fun disconnectCauseFailure(): suspend () -> Unit = { }

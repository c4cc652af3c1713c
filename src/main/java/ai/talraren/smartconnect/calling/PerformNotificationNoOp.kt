/*
 * A suspending no-op that returns Unit at once; because it is private, only this file can call it.
 */
package ai.talraren.smartconnect.calling

private suspend fun performNotificationNoOp() = Unit

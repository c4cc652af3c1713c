/*
 * Returns the current call service state snapshot and ignores its arguments.
 */
package ai.talraren.smartconnect.calling

internal object VscCallLifecycleModuleServiceSnapshot : (Array<out Any>) -> Any {
  override fun invoke(it: Array<out Any>): Any = VscCallServiceState.snapshot()
}

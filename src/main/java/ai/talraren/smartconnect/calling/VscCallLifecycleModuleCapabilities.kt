/*
 * Reports calling capabilities as a map: whether the device runs Android O or later, and whether
 * the incoming-call notification registry is ready, with fixed platform labels.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallNotificationRegistry
import android.os.Build

internal object VscCallLifecycleModuleCapabilities : (Array<out Any>) -> Any {
  override fun invoke(it: Array<out Any>): Any = mapOf(
    "available" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
    "nativeHandoffReady" to VscIncomingCallNotificationRegistry.isReady(),
    "platform" to "android",
    "systemIntegration" to "core-telecom"
  )
}

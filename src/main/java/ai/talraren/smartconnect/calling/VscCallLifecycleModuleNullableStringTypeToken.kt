/*
 * Returns the Kotlin reflection type for nullable String on each call.
 */
package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VscCallLifecycleModuleNullableStringTypeToken : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
  
}

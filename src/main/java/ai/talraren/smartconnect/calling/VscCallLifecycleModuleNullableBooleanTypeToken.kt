/*
 * Returns the Kotlin reflection type for nullable Boolean on each call.
 */
package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VscCallLifecycleModuleNullableBooleanTypeToken : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean?>()
  }
  
}

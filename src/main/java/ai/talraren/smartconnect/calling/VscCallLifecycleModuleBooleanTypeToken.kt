/*
 * Returns the Kotlin reflection type for non-null Boolean on each call.
 */
package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VscCallLifecycleModuleBooleanTypeToken : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
  
}

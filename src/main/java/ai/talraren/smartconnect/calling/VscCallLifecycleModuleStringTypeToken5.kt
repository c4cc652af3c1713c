/*
 * Returns the Kotlin reflection type for non-null String when invoked.
 */
package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VscCallLifecycleModuleStringTypeToken5 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
  
}

package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType for a non-null Boolean argument or result.
 */
object VscCallLifecycleModuleDefinitionLambda77Coroutine26 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
  
}

package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the nullable String KType, so a null value is accepted.
 */
object VscCallLifecycleModuleDefinitionLambda77Coroutine27 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
  
}

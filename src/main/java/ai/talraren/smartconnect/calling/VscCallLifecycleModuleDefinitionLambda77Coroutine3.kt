package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VscCallLifecycleModuleDefinitionLambda77Coroutine3 : () -> KType {
  override fun invoke(): KType {
    // Supplies the nullable Boolean KType, so a null value is accepted.
    return typeOf<Boolean?>()
  }
  
}

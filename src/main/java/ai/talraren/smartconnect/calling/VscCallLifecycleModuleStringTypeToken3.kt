/*
 * Yields the reflected String KType whenever this private object is invoked.
 */
package ai.talraren.smartconnect.calling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object VscCallLifecycleModuleStringTypeToken3 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}

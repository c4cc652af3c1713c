/*
 * Stand-in for expo-modules-core's AppContext and its module registry (Expo's module host is not in
 * this repository). It creates the modules that the project registers, runs their lifecycle blocks,
 * calls a named function with JSON-like arguments converted to the declared parameter types, and
 * hands the events that modules send to whoever listens.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.reflect.KType

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
    internal set

  /** Receives every event a module sends: module name, event name, body. */
  var eventListener: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.onCreate.forEach { it() }
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val entry = modules.values.firstOrNull { it.first === module } ?: return
    eventListener(entry.second.name, event, body)
  }

  fun constants(moduleName: String): Map<String, Any?> =
    definition(moduleName).constants.mapValues { it.value() }

  /**
   * Starts a call of [function] and returns its settled value, which a synchronous function gives at
   * once and an async one once its work or promise completes.
   */
  fun call(moduleName: String, function: String, arguments: List<Any?>): CompletableDeferred<Any?> {
    val definition = definition(moduleName)
    val target = definition.functions[function]
      ?: throw IllegalArgumentException("$moduleName has no function named $function.")
    val result = CompletableDeferred<Any?>()
    val promiseAt = target.parameterTypes.indexOfFirst { it.classifier == Promise::class }
    val declared = target.parameterTypes.filterIndexed { index, _ -> index != promiseAt }
    if (arguments.size != declared.size) {
      result.completeExceptionally(
        IllegalArgumentException("$moduleName.$function takes ${declared.size} arguments, got ${arguments.size}.")
      )
      return result
    }
    val converted = try {
      declared.mapIndexed { index, type -> JsonArguments.convert(arguments[index], type) }.toMutableList()
    } catch (e: Exception) {
      result.completeExceptionally(e)
      return result
    }
    if (promiseAt >= 0) {
      converted.add(promiseAt, object : Promise {
        override fun resolve(value: Any?) { result.complete(value) }
        override fun reject(code: String, message: String?, cause: Throwable?) {
          result.completeExceptionally(CodedException(code, message, cause))
        }
      })
    }
    scope.launch {
      try {
        val value = target.body(converted.toTypedArray())
        if (promiseAt < 0) result.complete(value)
      } catch (e: Throwable) {
        result.completeExceptionally(e)
      }
    }
    return result
  }

  fun startObserving(moduleName: String, event: String) =
    definition(moduleName).onStartObserving[event]?.forEach { it() }

  fun onActivityEntersForeground(activity: Activity) {
    currentActivity = activity
    modules.values.forEach { (_, definition) -> definition.onActivityEntersForeground.forEach { it() } }
  }

  fun onActivityDestroys(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  private fun definition(name: String): ModuleDefinitionData =
    modules[name]?.second ?: throw IllegalArgumentException("No native module named $name.")
}

/** A rejection that carries the code a module gave. */
class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

/** Converts JSON-like values (null, Boolean, Number, String, List, Map) to a declared parameter type. */
internal object JsonArguments {
  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw IllegalArgumentException("Argument of type $type cannot be null.")
    }
    return when (type.classifier) {
      String::class -> value as? String
      Boolean::class -> value as? Boolean
      Double::class -> (value as? Number)?.toDouble()
      Int::class -> (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 }?.toInt()
      Long::class -> (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 }?.toLong()
      Any::class -> value
      List::class -> (value as? List<*>)?.map { convert(it, type.arguments[0].type!!) }
      Map::class -> (value as? Map<*, *>)?.entries?.associate { (k, v) ->
        (k as String) to convert(v, type.arguments[1].type!!)
      }
      else -> null
    } ?: throw IllegalArgumentException("Cannot convert $value to $type.")
  }
}

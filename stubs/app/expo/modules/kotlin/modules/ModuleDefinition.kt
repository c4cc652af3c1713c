/*
 * Stand-in for expo-modules-core's module definition DSL (Expo's module host is not in this
 * repository): Name, Constant, Events, Function, AsyncFunction (plain, Promise and Coroutine forms)
 * and the lifecycle blocks, recorded with each function's declared parameter types.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val parameterTypes: List<KType>,
  val body: suspend (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersForeground: List<() -> Unit>,
  val onStartObserving: Map<String, List<() -> Unit>>,
  val onStopObserving: Map<String, List<() -> Unit>>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val constants = LinkedHashMap<String, () -> Any?>()
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionDefinition>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onForeground = mutableListOf<() -> Unit>()
  private val onStartObserving = LinkedHashMap<String, MutableList<() -> Unit>>()
  private val onStopObserving = LinkedHashMap<String, MutableList<() -> Unit>>()

  fun Name(name: String) { this.name = name }

  fun Constant(name: String, body: () -> Any?) { constants[name] = body }

  /**
   * Event names are dropped in this stub, whereas expo-modules-core records them as the module's
   * declared events.
   */
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun OnActivityEntersForeground(body: () -> Unit) { onForeground += body }

  fun OnStartObserving(event: String, body: () -> Unit) { onStartObserving.getOrPut(event) { mutableListOf() } += body }

  fun OnStopObserving(event: String, body: () -> Unit) { onStopObserving.getOrPut(event) { mutableListOf() } += body }

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, functions)

  /**
   * This plain AsyncFunction runs its body at once as an ordinary Function, unlike
   * expo-modules-core, which runs an AsyncFunction body asynchronously and settles a JavaScript
   * promise with its result.
   */
  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name, body)

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module definition needs a Name." },
    constants, functions, onCreate, onDestroy, onForeground, onStartObserving, onStopObserving,
  )
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

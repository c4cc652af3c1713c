/*
 * Stand-in for expo-modules-core's AsyncFunctionBuilder (Expo's module host is not in this
 * repository): `AsyncFunction("name") Coroutine { ... }` records a suspend body.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.FunctionDefinition
import kotlin.reflect.typeOf

class AsyncFunctionBuilder(@PublishedApi internal val name: String, @PublishedApi internal val functions: MutableMap<String, FunctionDefinition>) {
  @JvmName("CoroutineWithoutArgs")
  infix fun Coroutine(body: suspend () -> Any?) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  inline infix fun <reified R, reified P0> Coroutine(crossinline body: suspend (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline infix fun <reified R, reified P0, reified P1> Coroutine(crossinline body: suspend (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  inline infix fun <reified R, reified P0, reified P1, reified P2> Coroutine(crossinline body: suspend (P0, P1, P2) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> Coroutine(crossinline body: suspend (P0, P1, P2, P3) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }
}

/** The form a file imports by name; the member form above is the one that runs. */
infix fun AsyncFunctionBuilder.Coroutine(body: suspend () -> Any?) = this.Coroutine(body)

// Stand-in for the Expo modules runtime's Module (the JavaScript bridge is the host's, not served):
// a native module with its definition and a way to send events to JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

/**
 * Records each event by adding its name and body to appContext.events, where Expo sends it to
 * JavaScript; Function and AsyncFunction register alike here, though Expo answers AsyncFunction
 * through a promise.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.events.add(name to body)
  }

  inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
}

// Stand-in for the Expo modules runtime's definition DSL: Name, Events, lifecycle listeners,
// Function and AsyncFunction with typed parameters that the runtime converts JavaScript values to.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

/** A function JavaScript can call: its parameter types, whether it answers through a promise, and its body. */
class FunctionComponent(val types: List<KType>, val body: (Array<Any?>) -> Any?) {
  val takesPromise get() = types.lastOrNull()?.classifier == Promise::class
}

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, FunctionComponent>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onNewIntent = mutableListOf<(Intent) -> Unit>()
  val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }
  fun Events(vararg names: String) { data.events += names }
  fun OnCreate(body: () -> Unit) { data.onCreate += body }
  fun OnDestroy(body: () -> Unit) { data.onDestroy += body }
  fun OnNewIntent(body: (Intent) -> Unit) { data.onNewIntent += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult += body }

  @PublishedApi internal fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    data.functions[name] = FunctionComponent(types, body)
  }

  // Functions without parameters; those with parameters are Module's member extensions, so a
  // lambda without declared parameters resolves here first.
  inline fun <R> Function(name: String, crossinline body: () -> R) =
    add(name, listOf()) { body() }
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, listOf()) { body() }
}

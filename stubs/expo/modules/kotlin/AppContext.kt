// Stand-in for the Expo modules runtime's AppContext (the JavaScript bridge is the host's, not
// served): it creates the modules, converts JavaScript values to each declared parameter type,
// calls their functions, hands them the activity's new intents and results, and keeps the events
// they send to JavaScript.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.Proxy
import java.util.Collections
import kotlin.reflect.KClass
import kotlin.reflect.KType

class AppContext(context: Context) {
  val reactContext: Context? = context.applicationContext
  var currentActivity: Activity? = null
  val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
  val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private var permissionListener: PermissionsResponseListener? = null

  val permissions: Permissions = object : Permissions {
    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
      val activity = currentActivity
      if (activity == null || permissions.all { reactContext!!.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
        responseListener.onResult(permissions.associateWith { reactContext!!.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
        return
      }
      permissionListener = responseListener
      activity.requestPermissions(arrayOf(*permissions), PERMISSIONS_REQUEST)
    }
  }

  fun install(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
    definition.onCreate.forEach { it() }
  }

  /** Calls [function] of [module] with JavaScript values; the promise gets the result or the error. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    try {
      val component = modules[module]?.functions?.get(function)
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
      val values = component.types.mapIndexed { i, type ->
        if (component.takesPromise && i == component.types.size - 1) promise else convert(args.getOrNull(i), type)
      }
      val result = component.body(values.toTypedArray())
      if (!component.takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.toString(), e))
    }
  }

  fun onNewIntent(intent: Intent) = modules.values.forEach { d -> d.onNewIntent.forEach { it(intent) } }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.values.forEach { d -> d.onActivityResult.forEach { it(activity, OnActivityResultPayload(requestCode, resultCode, data)) } }

  fun onRequestPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
    val listener = permissionListener ?: return
    permissionListener = null
    listener.onResult(permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) })
  }

  fun destroy() = modules.values.forEach { d -> d.onDestroy.forEach { it() } }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_ARGUMENT_CAST", "null given where $type is needed", null)
    }
    val kClass = type.classifier as? KClass<*> ?: return value
    fun fail(): Nothing = throw CodedException("ERR_ARGUMENT_CAST", "$value cannot be cast to $type", null)
    return when (kClass) {
      Any::class -> value
      String::class -> value as? String ?: fail()
      Boolean::class -> value as? Boolean ?: fail()
      Double::class -> (value as? Number ?: fail()).toDouble()
      Int::class -> (value as? Number ?: fail()).toInt()
      List::class -> (value as? List<*> ?: fail()).map { convert(it, type.arguments[0].type!!) }
      Map::class -> (value as? Map<*, *> ?: fail()).mapValues { convert(it.value, type.arguments[1].type!!) }
      else -> when {
        Record::class.java.isAssignableFrom(kClass.java) -> toRecord(value as? Map<*, *> ?: fail(), kClass.java)
        kClass.java.isInterface -> callback(kClass.java, value.toString())
        else -> fail()
      }
    }
  }

  // A JavaScript object becomes the Record class, each @Field taking the value under its name.
  private fun toRecord(map: Map<*, *>, cls: Class<*>): Any {
    val record = cls.getDeclaredConstructor().newInstance()
    for (field in cls.declaredFields) {
      if (field.getAnnotation(Field::class.java) == null || !map.containsKey(field.name)) continue
      val raw = map[field.name]
      field.isAccessible = true
      field.set(record, if (field.type == Double::class.javaPrimitiveType) (raw as Number?)?.toDouble() else raw)
    }
    return record
  }

  // A JavaScript function: each call from native code runs it, seen here as an event.
  private fun callback(cls: Class<*>, name: String): Any =
    Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "callback $name"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> { events.add("callback:$name" to mapOf("method" to method.name, "args" to args?.toList())); null }
      }
    }

  companion object {
    const val PERMISSIONS_REQUEST = 13370
  }
}

// Stand-in for the Expo modules runtime's Module and ModuleDefinition (native code for Android
// devices, no JVM build): a module's definition names it and maps function names to their bodies,
// which run with the arguments that the JavaScript side passes.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (Array<out Any?>) -> Any?>) {
  fun call(function: String, args: Array<out Any?>): Any? =
    requireNotNull(functions[function]) { "No function $function in $name" }(args)
}

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) = Function(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }

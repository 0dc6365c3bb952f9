// Stand-in for React Native's ReactHost. The real one runs a JavaScript engine and a renderer
// through native libraries for Android devices; this one creates each registered module and runs
// its functions by module name, function name and arguments, as the JavaScript side calls them.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.AppContext

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val modules = packages.flatMap { it.modules }.map { type ->
    type.getDeclaredConstructor().newInstance().apply { appContext = AppContext(context) }.definition()
  }.associateBy { it.name }

  /** The components whose surfaces were started, in order. */
  val surfaces = mutableListOf<String>()

  fun startSurface(moduleName: String) {
    surfaces += moduleName
  }

  fun callFunction(module: String, function: String, vararg args: Any?): Any? =
    requireNotNull(modules[module]) { "No module $module" }.call(function, args)
}

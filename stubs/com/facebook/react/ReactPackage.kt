// Stand-in for React Native's ReactPackage (native code for Android devices, no JVM build): a
// package names the Expo modules that the host creates.
package com.facebook.react

import expo.modules.kotlin.modules.Module

interface ReactPackage {
  val modules: List<Class<out Module>>
}

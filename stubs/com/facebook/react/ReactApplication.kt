// Stand-in for React Native's ReactApplication (native code for Android devices, no JVM build).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}

// Stand-in for React Native's DefaultNewArchitectureEntryPoint (native code for Android devices,
// no JVM build): the release level and whether the new architecture is loaded.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic var fabricEnabled: Boolean = false
    internal set
}

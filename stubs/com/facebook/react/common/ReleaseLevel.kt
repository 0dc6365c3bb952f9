// Stand-in for React Native's ReleaseLevel (native code for Android devices, no JVM build).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
